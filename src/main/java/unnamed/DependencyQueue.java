package unnamed;

import java.util.Vector;

/**
 * Routes the requests a package depends on (its request numbers under its group) to that package,
 * even while it is closed. Packets are queued and handed, one after the other and off the network
 * thread, to the package's entry function as (request number, content text), opening the package
 * when needed.
 */
final class DependencyQueue implements Filter, Runnable {
    private PackageEntry pkg;
    private Vector queue = new Vector();

    DependencyQueue(PackageEntry pkg) {
        this.pkg = pkg;

        for (int i = 0; i < pkg.dependencies.length; ++i) {
            try {
                Screens.serviceEndpoint.addRoute(pkg.group, Integer.parseInt(pkg.dependencies[i].trim()), this);
            } catch (Throwable ee) {
                Log.log(ee);
            }
        }
    }

    public final boolean accept(EbusMessage m) {
        synchronized (queue) {
            queue.addElement(m);

            // A drain thread is started by the first packet of an empty queue only.
            if (1 == queue.size()) {
                new Thread(this).start();
            }
        }

        return true;
    }

    public final void run() {
        EbusMessage m;

        while (true) {
            synchronized (queue) {
                if (queue.isEmpty()) {
                    return;
                }

                m = (EbusMessage) queue.elementAt(0);
            }

            PackageRegistry.launchPackage(pkg.id, true, new Variant((byte) 4, new Integer(m.requestNumber)),
                    new Variant((byte) 32, m.getContentString()));

            synchronized (queue) {
                queue.removeElementAt(0);
            }
        }
    }
}
