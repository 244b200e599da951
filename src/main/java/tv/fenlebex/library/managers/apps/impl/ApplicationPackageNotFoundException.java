/*
 * Checked exception that launchApp throws when a package has no launch intent.
 */
package tv.fenlebex.library.managers.apps.impl;

@SuppressWarnings("serial")
public class ApplicationPackageNotFoundException extends Exception {

}
