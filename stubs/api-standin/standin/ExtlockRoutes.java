package standin;

/** Part of the API stand-in: external-lock devices (DLC and iPhone): extlock* routes. */
public final class ExtlockRoutes {
    ExtlockRoutes(ApiStandIn s) {
    }
}
