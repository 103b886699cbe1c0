package mc.monacotelecom.inventory.example;

import java.time.Clock;
import java.util.List;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The application's part: the Clock bean, the properties (application.properties) and a bean
 * with SentEvent methods. It calls them with its arguments, prints each event that reaches its
 * own queue, and exits when none has come for three seconds.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        System.exit(SpringApplication.exit(SpringApplication.run(ExampleApplication.class, args)));
    }

    @Bean
    Clock clock() {
        return Clock.systemDefaultZone();
    }

    @Bean
    TopicExchange exampleExchange(@Value("${data.changed.event.exchange}") String exchange) {
        return new TopicExchange(exchange);
    }

    @Bean
    Queue exampleQueue() {
        // Exclusive, so it goes with the connection; not auto-delete, as each receive consumes.
        return new Queue("example.data.changed.event", false, true, false);
    }

    @Bean
    Binding exampleBinding(Queue exampleQueue, TopicExchange exampleExchange,
            @Value("${data.changed.event.routing-key}") String routingKey) {
        return BindingBuilder.bind(exampleQueue).to(exampleExchange).with(routingKey);
    }

    @Bean
    CommandLineRunner run(DeviceService devices, Queue exampleQueue, RabbitTemplate rabbitTemplate) {
        return args -> {
            devices.device(args[0]);
            devices.devices(List.of(args));
            Message message;
            while ((message = rabbitTemplate.receive(exampleQueue.getName(), 3000)) != null) {
                System.out.println("Received: " + new String(message.getBody()));
            }
        };
    }
}
