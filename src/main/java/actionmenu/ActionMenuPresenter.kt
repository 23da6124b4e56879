/*
 * Holds a menu and the callback to notify, both mutable and nullable.
 */
package actionmenu

import menu.MenuBuilder
import menu.MenuPresenterCallback

class ActionMenuPresenter {
    @JvmField
    var callback: MenuPresenterCallback? = null

    @JvmField
    var menu: MenuBuilder? = null
}
