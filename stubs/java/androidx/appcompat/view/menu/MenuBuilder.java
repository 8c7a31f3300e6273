// Stand-in: androidx.appcompat's menu type (served only as an AAR that needs Gradle's R classes); only the type is used.
package androidx.appcompat.view.menu;

/**
 * Has no members in this stub, unlike appcompat's MenuBuilder, which implements a full menu.
 */
public class MenuBuilder {
}
