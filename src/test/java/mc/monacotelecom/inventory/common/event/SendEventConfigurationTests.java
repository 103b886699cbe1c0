/*
 * Starts a context from auto-configuration with DeviceService and a fixed Clock, then checks what
 * it publishes to a broker on localhost, which beans it registers and how its JSON converter reads
 * messages back. runWithQueue binds a queue to the exchange from the context before each
 * publishing test, and receive and event compare the message bodies as exact strings.
 */
package mc.monacotelecom.inventory.common.event;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import mc.monacotelecom.inventory.common.event.classes.MessageSender;
import mc.monacotelecom.inventory.common.event.classes.SentEventAdviser;
import mc.monacotelecom.inventory.common.event.resources.EventResource;
import mc.monacotelecom.inventory.example.DeviceService;
import mc.monacotelecom.inventory.example.DeviceService.DeviceDto;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.aop.support.AopUtils;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.assertj.AssertableApplicationContext;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.context.runner.ContextConsumer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Runs the library as an application gets it (its auto-configuration) against the broker on
 * localhost, with exchange and queue names of this run's own.
 */
class SendEventConfigurationTests {

    /**
     * The random suffix gives each run its own exchange, so runs that share a broker do not see
     * each other's events. The queue takes the same name.
     */
    private static final String EXCHANGE = "test.data.changed.event." + UUID.randomUUID();
    private static final String ROUTING_KEY = "test.device";
    /**
     * Not durable, exclusive and not auto-delete: the queue lives only as long as its connection,
     * and a receive does not remove it.
     */
    private static final Queue QUEUE = new Queue(EXCHANGE, false, true, false);

    /**
     * Sets the routing key but not enabled or exchange, so the disabled and missing-exchange cases
     * start from this runner.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(TestApplication.class)
            .withPropertyValues("data.changed.event.routing-key=" + ROUTING_KEY);

    private final ApplicationContextRunner enabled = runner.withPropertyValues(
            "data.changed.event.enabled=true", "data.changed.event.exchange=" + EXCHANGE);

    @Configuration
    @EnableAutoConfiguration
    @Import(DeviceService.class)
    static class TestApplication {

        @Bean
        Clock clock() {
            // A fixed instant makes the timestamp in every event known in advance: event() expects
            // 2026-01-02 03:04:05.0 from this instant in UTC.
            return Clock.fixed(Instant.parse("2026-01-02T03:04:05Z"), ZoneOffset.UTC);
        }
    }

    @Test
    void publishesOneEventForEachCall() {
        runWithQueue(context -> {
            AtomicReference<Thread> sending = new AtomicReference<>();
            // Records the thread that publishes and returns the message unchanged.
            context.getBean(RabbitTemplate.class).addBeforePublishPostProcessors(message -> {
                sending.set(Thread.currentThread());
                return message;
            });
            assertThat(context.getBean(DeviceService.class).device("alpha")).isEqualTo(new DeviceDto("alpha"));
            assertThat(receive(context)).isEqualTo(event("alpha"));
            // The thread that sent the event ends once it is sent.
            sending.get().join(5000);
            // Had the test thread published, it would still be alive here, so this only passes
            // when the event is sent on another thread that has finished.
            assertThat(sending.get().isAlive()).isFalse();
        });
    }

    @Test
    void publishesOneEventForEachStoredElement() {
        runWithQueue(context -> {
            context.getBean(DeviceService.class).devices(List.of("alpha", "beta"));
            // The two events may arrive in either order, and each receive waits up to 5 seconds.
            assertThat(new String[] {receive(context), receive(context)}).containsExactlyInAnyOrder(event("alpha"), event("beta"));
        });
    }

    @Test
    void registersNothingUnlessEnabled() {
        // The test expects both a missing property and a value other than true ("yes") to leave
        // the feature off.
        for (ApplicationContextRunner disabled : List.of(runner, runner.withPropertyValues("data.changed.event.enabled=yes"))) {
            disabled.run(context -> {
                assertThat(context).doesNotHaveBean(MessageSender.class).doesNotHaveBean(SentEventAdviser.class);
                // No proxy means no advice wraps the SentEvent methods.
                assertThat(AopUtils.isAopProxy(context.getBean(DeviceService.class))).isFalse();
            });
        }
    }

    @Test
    void failsToStartWithoutExchange() {
        // With the feature on and no exchange, the context must fail to start, and the root cause
        // must name the missing property.
        runner.withPropertyValues("data.changed.event.enabled=true").run(context ->
                assertThat(context).getFailure().rootCause().hasMessageContaining("data.changed.event.exchange"));
    }

    @Test
    void readsMapTypedMessagesAsEventResource() {
        enabled.run(context -> {
            MessageProperties properties = new MessageProperties();
            properties.setContentType(MessageProperties.CONTENT_TYPE_JSON);
            // The converter picks the target type from this header, and the test expects
            // "Hashtable" to be read as EventResource, with the nested resource as a map
            // ({name=alpha}).
            properties.setHeader("__TypeId__", "Hashtable");
            Message message = new Message(event("alpha").getBytes(), properties);
            assertThat(context.getBean(Jackson2JsonMessageConverter.class).fromMessage(message))
                    .isInstanceOf(EventResource.class)
                    .hasToString("EventResource{timestamp=2026-01-02 03:04:05.0, className=DeviceDto, resource={name=alpha}}");
        });
    }

    private void runWithQueue(ContextConsumer<AssertableApplicationContext> test) {
        enabled.run(context -> {
            AmqpAdmin admin = context.getBean(AmqpAdmin.class);
            admin.declareQueue(QUEUE);
            // Binds to the exchange that the library declares: the test declares none.
            admin.declareBinding(BindingBuilder.bind(QUEUE).to(context.getBean(TopicExchange.class)).with(ROUTING_KEY));
            try {
                test.accept(context);
            } finally {
                // Runs in finally so this run's exchange is removed even when the test fails.
                admin.deleteExchange(EXCHANGE);
            }
        });
    }

    private static String receive(AssertableApplicationContext context) {
        Message message = context.getBean(RabbitTemplate.class).receive(QUEUE.getName(), 5000);
        // No message within 5 seconds gives null, so the assertion fails instead of throwing here.
        return message == null ? null : new String(message.getBody());
    }

    private static String event(String name) {
        // The comparison is on exact text, so field order and spacing in the published JSON must
        // match.
        return "{\"timestamp\":\"2026-01-02 03:04:05.0\",\"className\":\"DeviceDto\",\"resource\":{\"name\":\"" + name + "\"}}";
    }
}
