/*
 * Local replacement for the outside library class it.arubapec.ca.utils.Rebound: a class-path
 * scanner with only the members this project calls.
 */
package it.arubapec.ca.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class Rebound {

    private final String packagePrefix;
    private final ClassLoader loader;

    public Rebound(String packagePrefix, ClassLoader loader) {
        this.packagePrefix = packagePrefix;
        this.loader = loader;
    }

    /**
     * The concrete classes of the package and its sub-packages that are subtypes of type, found
     * in the directories and jars of the class loader.
     */
    @SuppressWarnings("unchecked")
    public <T> Set<Class<? extends T>> getSubClassesOf(Class<T> type) {
        Set<Class<? extends T>> found = new HashSet<>();
        for (String className : classNames()) {
            try {
                Class<?> clazz = Class.forName(className, false, loader);
                if (type.isAssignableFrom(clazz) && !clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers())) {
                    found.add((Class<? extends T>) clazz);
                }
            } catch (Throwable e) {
                // a class that cannot be loaded is no step
            }
        }
        return found;
    }

    private Set<String> classNames() {
        String path = packagePrefix.replace('.', '/');
        Set<String> names = new HashSet<>();
        try {
            Enumeration<URL> roots = loader.getResources(path);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    Path dir = Paths.get(root.toURI());
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.filter(f -> f.toString().endsWith(".class")).forEach(f -> names.add(
                                className(path + "/" + dir.relativize(f).toString().replace(File.separatorChar, '/'))));
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String entry = entries.nextElement().getName();
                            if (entry.startsWith(path + "/") && entry.endsWith(".class")) {
                                names.add(className(entry));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static String className(String classFile) {
        return classFile.substring(0, classFile.length() - ".class".length()).replace('/', '.');
    }
}
