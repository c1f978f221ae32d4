/*
 * Stand-in for the host platform's EJB view ActionHandlerLocal; the beans' own views extend it.
 */
package ibase.webitm.ejb;

public interface ActionHandlerLocal {
}
