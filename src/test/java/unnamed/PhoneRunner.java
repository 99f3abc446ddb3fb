package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.jar.JarFile;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

import standin.EbusServer;

/**
 * Runs a test class inside the running program: starts the stand-in server (port 1184, on a fresh
 * copy of stubs/data) and the client's MIDlet in MicroEmulator (headless, in this JVM, with its
 * MIDlet class loader), then loads the test class through that loader, so the test sees the
 * program's own classes and state. One program a JVM: the build forks a JVM for each test class.
 * The server is the system property "standin.server" (see Phone.server), the MIDlet "phone.midlet".
 */
public final class PhoneRunner extends BlockJUnit4ClassRunner {

    public PhoneRunner(Class<?> klass) throws InitializationError {
        super(load(klass));
    }

    private static Class<?> load(Class<?> klass) throws InitializationError {
        try {
            File data = Files.createTempDirectory("standin").toFile();
            copy(new File("stubs/data"), data);
            Files.copy(PhoneRunner.class.getResourceAsStream("/accounts.properties"), new File(data, "accounts.properties").toPath());
            EbusServer server = new EbusServer(EbusServer.DEFAULT_PORT, data);
            server.setLog(null);
            server.start();
            System.getProperties().put("standin.server", server);

            Headless.main(new String[] {"--appclasspath", where(klass).getPath(), "unnamed.ClientMidlet"});
            for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            System.getProperties().put("phone.midlet", MIDletBridge.getCurrentMIDlet());
            MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // JUnit's own classes stay the runner's, so that the test's annotations are the ones it reads.
            share(loader, org.junit.Test.class);
            share(loader, org.hamcrest.Matcher.class);
            return loader.loadClass(klass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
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
