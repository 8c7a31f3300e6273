// Stand-in: androidx.appcompat's menu presenter callback (served only as an AAR that needs Gradle's R classes).
package androidx.appcompat.view.menu;

/**
 * Holds only Callback in this stub; appcompat's MenuPresenter also declares the presenter's own
 * methods, such as initForMenu and updateMenuView.
 */
public interface MenuPresenter {
    interface Callback {
        void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

        boolean onOpenSubMenu(MenuBuilder subMenu);
    }
}
