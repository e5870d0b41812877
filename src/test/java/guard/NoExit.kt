/* Records the status of an exit and throws instead; outside the instrumented package, or the JVM wedges. */
package guard

import java.security.Permission

class NoExit : SecurityManager() {
    var status: Int? = null

    override fun checkPermission(perm: Permission) {}

    override fun checkExit(status: Int) {
        this.status = status
        throw SecurityException()
    }
}
