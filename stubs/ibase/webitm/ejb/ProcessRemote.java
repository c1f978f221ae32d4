/*
 * Stand-in for the host platform's EJB view ProcessRemote; the beans' own views extend it.
 */
package ibase.webitm.ejb;

public interface ProcessRemote {
}
