package lt.cyvania.mobilesalesman.classes.interfaces

/**
 * Navigation steps of a fragment shown through FragmentManagerNavigationInterface.
 */
interface FragmentNavigationInterface {

    fun goBack()

    fun goForward()

    fun moveUp()
}
