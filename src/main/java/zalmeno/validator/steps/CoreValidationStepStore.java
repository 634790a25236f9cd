package zalmeno.validator.steps;

import it.arubapec.ca.utils.Rebound;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * una implementazione del validation step store: verranno inseriti i vari step di
 * validazione andando a scansionare il pacchetto, quindi non e' necessario aggiungerli
 * manualmente. I sub step non vengono inseriti.
 * 
 */
public class CoreValidationStepStore implements ValidationStepStore {

	@SuppressWarnings("unchecked")
	@Override
	public LinkedList<ValidationStep> getSteps() {
		LinkedList<ValidationStep> steps = new LinkedList<ValidationStep>();
		Rebound rebound = new Rebound("zalmeno.validator.steps.core", ValidationStep.class.getClassLoader());
		Set<Class<? extends ValidationStep>> subClasses = rebound
				.getSubClassesOf(ValidationStep.class);
		Iterator<Class<? extends ValidationStep>> it = subClasses.iterator();
		while (it.hasNext()) {
			Class<? extends ValidationStep> clazz = it.next();
			// Only classes in the core package are instantiated, and sub steps are skipped. Each
			// one needs a public no-argument constructor.
			if (clazz.getName().startsWith("zalmeno.validator.steps.core.")) {
				try {
					if (!ValidationSubStep.class.isAssignableFrom(clazz))
						steps.add(clazz.newInstance());
				} catch (Throwable e1) {
					// A class that cannot be instantiated is reported and skipped without stopping
					// the others.
					e1.printStackTrace();
					System.out.println("ERRORE CLASSE" + clazz.getName());
				}
			}
		}
		// The list follows the set's iteration order, not StepOrder.
		return steps;
	}
}
