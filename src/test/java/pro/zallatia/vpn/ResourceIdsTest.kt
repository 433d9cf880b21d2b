/*
 * Reflects over every nested class of R and each of its fields. Each field is read as a static int
 * resource id and checked against the app's compiled resources by type, name and reverse lookup.
 */
package pro.zallatia.vpn

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    /** Every id of the hand-written R.java names the same resource in the compiled resources. */
    @Test
    fun handWrittenIdsResolveToTheirResources() {
        val resources = RuntimeEnvironment.getApplication().resources
        R::class.java.declaredClasses.forEach { type ->
            type.declaredFields.forEach { field ->
                val id = field.getInt(null)
                assertEquals(type.simpleName, resources.getResourceTypeName(id))
                // A dot in an entry name becomes an underscore in the field name, so an entry a.b
                // must be field a_b.
                assertEquals(field.name, resources.getResourceEntryName(id).replace('.', '_'))
                assertEquals(id, resources.getIdentifier(resources.getResourceEntryName(id), type.simpleName, "pro.zallatia.vpn"))
            }
        }
    }
}
