/*
 * Stand-in for the host platform's application-server connection parameters.
 */
package ibase.system.config;

public class AppConnectParm {
}
