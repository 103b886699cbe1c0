/*
 * Runs after any method annotated with SentEvent returns normally. When data.changed.event.enabled
 * is true, it wraps the return value in an EventResource stamped with the clock's time and the
 * annotation's class name; a TemporaryStorable result has each of its elements wrapped instead.
 * Each event goes to MessageSender on its own background thread, so sending does not delay the
 * advised method or change its result.
 */
package mc.monacotelecom.inventory.common.event.classes;

import java.lang.annotation.Annotation;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.ZonedDateTime;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mc.monacotelecom.inventory.common.GenericsHelper;
import mc.monacotelecom.inventory.common.event.annotations.SentEvent;
import mc.monacotelecom.inventory.common.event.interfaces.TemporaryStorable;
import mc.monacotelecom.inventory.common.event.resources.EventResource;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class SentEventAdviser<T> {

    private static final Logger log = LoggerFactory.getLogger(SentEventAdviser.class);

    private final MessageSender sender;
    private final Clock clock;

    @Value("${data.changed.event.enabled:false}")
    private boolean isEnabled;

    @AfterReturning(value = "@annotation(mc.monacotelecom.inventory.common.event.annotations.SentEvent)", returning = "returnValue")
    public void sendEventDtoAdviser(JoinPoint joinPoint, Object returnValue) {
        // The flag defaults to false, so without the property the aspect still intercepts but
        // sends nothing.
        if(isEnabled) {
            String classNameDto = getClassNameDto(joinPoint);
            try{

                log.info(String.format("Event-sender for %s class has been activated", classNameDto));
                // A TemporaryStorable result gives one event per element, submitted in list order,
                // but each runs on its own thread, so arrival order is not fixed. Any other
                // result, null included, becomes a single event.
                if(returnValue instanceof TemporaryStorable) {
                    ((TemporaryStorable) returnValue).getElements().forEach(el -> send((T) el, classNameDto, clock, sender));
                } else {
                    send((T) returnValue, classNameDto, clock, sender);
                }

            } catch (ClassCastException e) {
                // A ClassCastException here stops any remaining elements from being sent and is
                // only logged at info level.
                log.info(e.getMessage());
            }
        }
    }

    public void send(T resource, String className, Clock clock, MessageSender sender) {
        // The time is taken in the clock's zone and rendered by Timestamp.toString as date, time
        // and fractional seconds, with no zone in the text.
        EventResource<T> eventDto = new EventResource<>(
                Timestamp.valueOf(ZonedDateTime.now(clock).toLocalDateTime()).toString(),
                className,
                resource);
        // Each event gets its own new executor, shut down once the send is submitted so that its
        // thread ends after sending. The advised method never waits for sending and never sees its
        // errors: they are logged.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            try {
                sender.sendServiceUpdatedMessage(eventDto);
            } catch (RuntimeException e) {
                log.error(String.format("Event for %s class could not be sent", className), e);
            }
        });
        executor.shutdown();
    }

    private String getClassNameDto(JoinPoint joinPoint) {

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Annotation[] annotations = signature.getMethod().getAnnotations();
        for (Annotation annotation : annotations) {
            // Uses isAssignableFrom because getClass on an annotation returns a runtime proxy
            // class that implements SentEvent, not SentEvent itself.
            if (SentEvent.class.isAssignableFrom(annotation.getClass())) {
                SentEvent sentEvent = (SentEvent) annotation;
                return GenericsHelper.getClassName(sentEvent.value());
            }
        }
        return "";
    }

    public SentEventAdviser(MessageSender sender, Clock clock) {
        this.sender = sender;
        this.clock = clock;
    }
}
