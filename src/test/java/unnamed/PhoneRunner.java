package unnamed;

import java.io.File;
import java.util.Enumeration;
import java.util.jar.JarFile;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside the running program: starts the client's MIDlet in MicroEmulator
 * (headless, in this JVM, with its MIDlet class loader), then loads the test class through that
 * loader, so the test sees the program's own classes and state. One program a JVM: the build forks
 * a JVM for each test class.
 */
public final class PhoneRunner extends BlockJUnit4ClassRunner {

    public PhoneRunner(Class<?> klass) throws InitializationError {
        super(load(klass));
    }

    private static Class<?> load(Class<?> klass) throws InitializationError {
        try {
            Headless.main(new String[] {"--appclasspath", where(klass).getPath(), "unnamed.ClientMidlet"});
            for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // JUnit's own classes stay the runner's, so that the test's annotations are the ones it reads.
            share(loader, org.junit.Test.class);
            share(loader, org.hamcrest.Matcher.class);
            return loader.loadClass(klass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    private static File where(Class<?> klass) throws Exception {
        return new File(klass.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    private static void share(MIDletClassLoader loader, Class<?> inJar) throws Exception {
        JarFile jar = new JarFile(where(inJar));
        try {
            for (Enumeration<?> e = jar.entries(); e.hasMoreElements();) {
                String name = e.nextElement().toString();
                if (name.endsWith(".class")) {
                    loader.disableClassPreporcessing(name.substring(0, name.length() - 6).replace('/', '.'));
                }
            }
        } finally {
            jar.close();
        }
    }
}
