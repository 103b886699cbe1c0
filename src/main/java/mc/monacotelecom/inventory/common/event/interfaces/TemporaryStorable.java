/*
 * Lets a return value carry several items, each published as its own event.
 */
package mc.monacotelecom.inventory.common.event.interfaces;

import java.util.List;

public interface TemporaryStorable {

    public List<?> getElements();
}
