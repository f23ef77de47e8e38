package cat.dynamic;

import cat.util.MiscUtil;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * This class loader is handy when you already have your class bytes stored in memory and want to define java classes dynamically from within the JVM
 * 此类加载器非常便于从内存中的字节定义新的java类
 */
public class BinaryClassLoader extends URLClassLoader{

    public BinaryClassLoader() {
        // Passes null for both, so the four-argument constructor substitutes an empty URL list and
        // the current thread's context class loader as parent.
        this((URL [])null, (ClassLoader)null);
    }

    public BinaryClassLoader(ClassLoader parent) {
        this((URL [])null, parent);
    }

    public BinaryClassLoader(URL [] urls) {
        // A null parent here does not mean the bootstrap loader; the target constructor replaces
        // it with the thread context class loader.
        this(urls, null);
    }

    public BinaryClassLoader(String classpath) {
        this(classpath, null);
    }

    public BinaryClassLoader(String classpath, ClassLoader parent) {
        // The classpath string is turned into URLs by MiscUtil, and the resulting array may be
        // null, which the next constructor accepts.
        this(MiscUtil.classPathToURLs(classpath), parent);
    }

    /**
     * Both arguments may be null: null URLs become an empty array, and a null parent becomes the
     * calling thread's context loader, so delegation never goes straight to the bootstrap loader.
     */
    public BinaryClassLoader(URL [] urls, ClassLoader parent) {
        super(urls == null ? new URL [] {} : urls, parent == null
                ? Thread.currentThread().getContextClassLoader() : parent);
    }

    /**
     * Defines a new class whose fully qualified name will be read from the class bytes.
     * 从字节数组中定义新类
     * @param classData   the class bytes to define a new class
     * @return            the class defined from the class bytes
     * @exception         ClassFormatError       if the data did not contain a valid class
     */
    public Class defineClassData(byte [] classData) throws ClassFormatError {
        // A null class name lets ClassLoader.defineClass take the name from the bytes; a null
        // array throws NullPointerException before anything is defined.
        return defineClassData(null, classData, 0, classData.length);
    }

    /**
     * Defines a new class using the class bytes given.
     * 使用给定的类字节定义新类
     * @param className   the name of the class to define. If null the class will be defined with the fully qualified name read from the class bytes.
     * @param classData   the class bytes to define a new class
     * @return            the class defined from the class bytes
     * @exception         ClassFormatError     if the data did not contain a valid class
     */
    public Class defineClassData(String className, byte [] classData) throws ClassFormatError {
        return defineClassData(className, classData, 0, classData.length);
    }

    /**
     * Defines a new class whose fully qualified name will be read from the class bytes.
     * 从字节流中定义新类
     * @param classData   the class bytes to define a new class
     * @param offset      offset into the array to read the class bytes from
     * @param length      length in the array holding the class bytes
     * @return            the class defined from the class bytes
     * @exception         ClassFormatError     if the data did not contain a valid class
     */
    public Class defineClassData(byte [] classData, int offset, int length) throws ClassFormatError {
        // Offset and length must lie inside the array, or defineClass throws
        // IndexOutOfBoundsException.
        return defineClassData(null, classData, offset, length);
    }

    /**
     * Defines a new class using the class bytes given.
     * 使用给定的字节流定义新类
     * @param className   the name of the class to define. If null the class will be defined with the fully qualified name read from the class bytes.
     * @param classData   the class bytes to define a new class
     * @param offset      offset into the array to read the class bytes from
     * @param length      length in the array holding the class bytes
     * @return            the class defined from the class bytes
     * @exception         ClassFormatError     if the data did not contain a valid class
     */
    public synchronized Class defineClassData(String className, byte [] classData, 
            int offset, int length) throws ClassFormatError {
        return defineClass(className, classData, offset, length);
    }

    /**
     * Determines if the named class is already defined (has been already loaded).
     * @param className   the fully qualified name of the class
     * @return            true if the class has already been loaded otherwise false
     */
    public synchronized boolean isDefined(String className) {
        // Shares the lock with defineClassData, so a check followed by a define under the same
        // lock from the caller is consistent.
        return findLoadedClass(className) != null;
    }
}
