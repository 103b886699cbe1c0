/*
 * Builds the event-sending beans only when data.changed.event.enabled is "true": a JSON converter,
 * a MessageSender that uses it with the RabbitTemplate, the SentEventAdviser aspect that feeds
 * that sender, and a topic exchange named from configuration. Spring creates the converter before
 * the sender, because the sender bean takes it as a parameter. The adviser then takes that sender
 * and a Clock bean, which must exist in the context.
 */
package mc.monacotelecom.inventory.common.event;

import java.io.Serializable;
import java.time.Clock;

import mc.monacotelecom.inventory.common.event.classes.MessageSender;
import mc.monacotelecom.inventory.common.event.classes.SentEventAdviser;
import mc.monacotelecom.inventory.common.event.resources.EventResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.DefaultClassMapper;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(prefix = "data.changed.event", name = "enabled", havingValue = "true")
public class SendEventConfiguration {

    private static final Logger log = LoggerFactory.getLogger(SendEventConfiguration.class);

    /**
     * There is no default here, so startup fails if this key is missing while this configuration
     * is active.
     */
    @Value("${data.changed.event.exchange}")
    public String exchange;

    @Value("${data.changed.event.routing-key}")
    public String routingKey;

    @Bean
    public Jackson2JsonMessageConverter jackson2JsonMessageConverter() {
        Jackson2JsonMessageConverter converter = new Jackson2JsonMessageConverter();
        DefaultClassMapper classMapper = new DefaultClassMapper();
        // The default map class makes the mapper use EventResource wherever it would otherwise use
        // a generic map type.
        classMapper.setDefaultMapClass(EventResource.class);
        converter.setClassMapper(classMapper);
        return converter;
    }

    @Bean
    public MessageSender messageSender(RabbitTemplate rabbitTemplate, Jackson2JsonMessageConverter jackson2JsonMessageConverter) {
        return new MessageSender(rabbitTemplate, jackson2JsonMessageConverter);
    }

    @Bean
    public SentEventAdviser<EventResource<? extends Serializable>> sentEventAdviser(MessageSender messageSender, Clock clock){
        return new SentEventAdviser<EventResource<? extends Serializable>>(messageSender, clock);
    }

    /**
     * Declares a TopicExchange under the same configured name that the sender publishes to.
     */
    @Bean
    TopicExchange exchange() {
        return new TopicExchange(exchange);
    }
}
