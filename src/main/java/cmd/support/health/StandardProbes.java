package cmd.support.health;

import java.util.List;

/**
 * The canonical probe list, in the order the customer sees them. Each call constructs fresh probes, so
 * this class is only the registry.
 */
public final class StandardProbes {

    private StandardProbes() {
    }

    public static List<HealthProbe> list() {
        // InternetProbe must stay before SupportApiProbe: the API probe reads the "internet"
        // result to decide whether to skip.
        return List.of(
                new HostProbe(),
                new DatabaseProbe(),
                new ConfigProbe(),
                new InternetProbe(),
                new SupportApiProbe());
    }
}
