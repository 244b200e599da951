/*
 * Enum with three constants, MW, DVB and NO_PROGRAM, and no fields or methods.
 */
package tv.fenlebex.library.managers.content.lists;

public enum EpgSource {
  MW,
  DVB,
  NO_PROGRAM;
}
