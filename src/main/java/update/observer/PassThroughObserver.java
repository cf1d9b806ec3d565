/*
 * Adds no behaviour of its own; events reach only the base class's listener forwarding and
 * reporting.
 */
package update.observer;

import java.util.Observable;

public class PassThroughObserver extends DownloadObserver {

    @Override
    public void update(Observable o, Object arg) {
        super.update(o, arg);
    }

}
