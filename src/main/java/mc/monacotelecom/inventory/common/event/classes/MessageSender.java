/*
 * Publishes one EventResource as JSON to a RabbitMQ exchange with a routing key. Both come from
 * data.changed.event properties and fall back to built-in defaults when unset.
 */
package mc.monacotelecom.inventory.common.event.classes;

import mc.monacotelecom.inventory.common.event.resources.EventResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MessageSender {

    private static final Logger log = LoggerFactory.getLogger(MessageSender.class);

    @Value("${data.changed.event.exchange:queuing.management.sync}")
    public String exchange;

    @Value("${data.changed.event.routing-key:sync}")
    public String routingKey;

    private final RabbitTemplate rabbitTemplate;
    private final Jackson2JsonMessageConverter messageConverter;

    public <T> void sendServiceUpdatedMessage(EventResource<T> eventDto) {
        log.info(String.format("Sending data to %s:%s", exchange, routingKey));
        // The converter is set on the shared template on every call, so later users of this
        // RabbitTemplate also serialize with it.
        rabbitTemplate.setMessageConverter(messageConverter);
        rabbitTemplate.convertAndSend(exchange, routingKey, eventDto);
        // Reached only after convertAndSend returns; a broker failure throws out of convertAndSend
        // and skips this log line.
        log.debug("Data sent with success: " + eventDto);
    }

    public MessageSender(RabbitTemplate rabbitTemplate, Jackson2JsonMessageConverter messageConverter) {
        this.rabbitTemplate = rabbitTemplate;
        this.messageConverter = messageConverter;
    }
}
