package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.jar.JarFile;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

import standin.EbusServer;

/**
 * Runs a test class inside the running program: starts the stand-in server (port 1184, on a fresh
 * copy of stubs/data plus the test accounts) and the client's MIDlet in MicroEmulator (headless, in
 * this JVM, with its MIDlet class loader), then loads the test class through that loader, so the
 * test sees the program's own classes and state. One program a JVM: the build forks a JVM for each
 * test class. Inside, the system properties hold the server ("standin.server"), the MIDlet
 * ("phone.midlet") and a restart ("phone.restart": ends the program and starts it again on the
 * same record stores, returning the new program's class loader).
 */
public final class PhoneRunner extends BlockJUnit4ClassRunner {

    public PhoneRunner(Class<?> klass) throws InitializationError {
        super(load(klass));
    }

    private static Class<?> load(final Class<?> klass) throws InitializationError {
        try {
            File data = Files.createTempDirectory("standin").toFile();
            copy(new File("stubs/data"), data);
            Files.copy(PhoneRunner.class.getResourceAsStream("/accounts.properties"), new File(data, "accounts.properties").toPath());
            EbusServer server = new EbusServer(EbusServer.DEFAULT_PORT, data);
            server.setLog(null);
            server.start();
            System.getProperties().put("standin.server", server);

            // The emulator keeps its files, the JSR-75 roots c/ and e/ among them, under
            // <user.home>/.microemulator: a fresh home for each run.
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
            Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--appclasspath", where(klass).getPath(), "unnamed.ClientMidlet"});
            System.getProperties().put("phone.restart", new Callable<ClassLoader>() {
                public ClassLoader call() throws Exception {
                    MIDlet old = MIDletBridge.getCurrentMIDlet();
                    MIDletBridge.getMIDletAccess(old).destroyApp(true);
                    Field common = Common.class.getDeclaredField("instance");
                    common.setAccessible(true);
                    ((Common) common.get(null)).initMIDlet(true);
                    return started(old);
                }
            });
            return started(null).loadClass(klass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    /** Waits for the MIDlet that follows old, and returns its class loader. */
    private static ClassLoader started(MIDlet old) throws Exception {
        for (int i = 0; i < 200 && !isClient(MIDletBridge.getCurrentMIDlet(), old); i++) {
            Thread.sleep(50);
        }
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        System.getProperties().put("phone.midlet", midlet);
        MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        // JUnit's own classes stay the runner's, so that the test's annotations are the ones it reads.
        share(loader, org.junit.Test.class);
        share(loader, org.hamcrest.Matcher.class);
        return loader;
    }

    private static boolean isClient(MIDlet midlet, MIDlet old) {
        return midlet != null && midlet != old && midlet.getClass().getName().equals("unnamed.ClientMidlet");
    }

    private static void copy(File from, File to) throws Exception {
        for (File f : from.listFiles()) {
            File target = new File(to, f.getName());
            if (f.isDirectory()) {
                target.mkdir();
                copy(f, target);
            } else {
                Files.copy(f.toPath(), target.toPath());
            }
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
