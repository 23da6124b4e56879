/*
 * Models closable menus, and submenus that resolve to the top-level root menu.
 */
package menu

open class MenuBuilder {
    @JvmField
    var closed = false

    open fun getRootMenu(): MenuBuilder = this

    fun close(allMenusAreClosing: Boolean) {
        closed = true
    }
}

class SubMenuBuilder(@JvmField val parentMenu: MenuBuilder) : MenuBuilder() {
    /**
     * Recurses up the parent chain, so every nested submenu returns the same root.
     */
    override fun getRootMenu() = parentMenu.getRootMenu()
}

interface MenuPresenterCallback {
    fun onItemChanged(menu: MenuBuilder, allMenusAreClosing: Boolean)

    fun onOpenSubMenu(menu: MenuBuilder): Boolean
}
