/*
 * Subclasses the support-library FileProvider unchanged, under an app-specific class name.
 */
package lt.cyvania.mobilesalesman.data.providers

class FileProvider : android.support.v4.content.FileProvider()
