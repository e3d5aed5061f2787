/*
 * Checks by reflection that each public static int field in every nested class of R matches the id
 * that the built resource table resolves for the same type and name. Each field is read with
 * getInt(null), since it is static, and compared with Resources.getIdentifier for the
 * application's package.
 */
package com.elrotor.scrm_admin

import java.lang.reflect.Modifier
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Every field of the committed R.java names the same id in the resource table aapt built. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun committedIdsMatchBuiltTable() {
        val ctx = RuntimeEnvironment.getApplication()
        for (type in R::class.java.declaredClasses) {
            // Only public static int fields are compared, so int-array fields are skipped.
            for (f in type.declaredFields.filter { Modifier.isPublic(it.modifiers) && Modifier.isStatic(it.modifiers) && it.type == Int::class.javaPrimitiveType }) {
                // Style names in the resource table use dots where the R field names use
                // underscores, for example Theme_App is looked up as Theme.App.
                val name = if (type.simpleName == "style") f.name.replace('_', '.') else f.name
                // getIdentifier returns 0 when nothing matches, so a field without a resource
                // fails the assertion; the message names its type and name.
                val built = ctx.resources.getIdentifier(name, type.simpleName, ctx.packageName)
                assertEquals("${type.simpleName}/$name", f.getInt(null), built)
            }
        }
    }
}
