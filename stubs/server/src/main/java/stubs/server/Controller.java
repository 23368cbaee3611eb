package stubs.server;

/** One backend controller (login, mobile, Production...): adds its paths to the router. */
interface Controller {
    void register(Router router);
}
