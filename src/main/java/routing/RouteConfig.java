/*
 * The routing settings a RoutePath carries for its caller.
 */
package routing;

public class RouteConfig {}
