package standin;

/** Part of the API stand-in: sign-up: registerRetailer, geo/states, geo/cities. */
public final class RegisterRoutes {
    RegisterRoutes(ApiStandIn s) {
    }
}
