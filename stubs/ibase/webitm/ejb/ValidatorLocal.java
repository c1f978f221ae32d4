/*
 * Stand-in for the host platform's EJB view ValidatorLocal; the beans' own views extend it.
 */
package ibase.webitm.ejb;

public interface ValidatorLocal {
}
