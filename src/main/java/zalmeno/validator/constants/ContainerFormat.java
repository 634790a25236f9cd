package zalmeno.validator.constants;

/**
 * What holds a signature: SELF for a signature in its own file, ASIC for an ASiC container.
 */
public enum ContainerFormat {
	SELF,
	ASIC
}
