/*
 * A service whose two SentEvent methods return one DeviceDto or a TemporaryStorable of several,
 * for the tests and the example application.
 */
package mc.monacotelecom.inventory.example;

import java.util.List;

import mc.monacotelecom.inventory.common.event.annotations.SentEvent;
import mc.monacotelecom.inventory.common.event.interfaces.TemporaryStorable;

import org.springframework.stereotype.Service;

@Service
public class DeviceService {

    public record DeviceDto(String name) {
    }

    @SentEvent(DeviceDto.class)
    public DeviceDto device(String name) {
        return new DeviceDto(name);
    }

    @SentEvent(DeviceDto.class)
    public TemporaryStorable devices(List<String> names) {
        List<DeviceDto> elements = names.stream().map(DeviceDto::new).toList();
        // The lambda returns the list of elements, and the test expects one event for each of
        // them.
        return () -> elements;
    }
}
