/*
 * Exercises the shared Component.INSTANCE registry. Bindings are added under a KeyTag, made of a
 * type and a tag, and looked up with resolve, which hands a lambda-supplied parameter list to the
 * binding's factory. The component is one shared instance, so each test builds its tags from a
 * fresh random UUID to keep its keys apart from other tests' keys.
 */
package di.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import java.util.UUID

class ComponentTest {

    @Test
    fun resolvesByKeyAndTagWithParameters() {
        val tag = UUID.randomUUID().toString()
        Component.INSTANCE.getRegistry()
            .bind(KeyTag(String::class.java, tag)) { _, params -> "tagged " + params.get(0, Int::class.javaObjectType) }
            .bind(KeyTag(String::class.java, "$tag-other")) { _, _ -> "other" }

        // The second argument of resolve is a lambda producing the parameters, or null when the
        // factory needs none; here element 0 of the list is read back as a boxed Int, giving
        // "tagged 7".
        assertEquals("tagged 7", Component.INSTANCE.resolve(KeyTag(String::class.java, tag)) { listOf(7) })
        assertEquals("other", Component.INSTANCE.resolve(KeyTag(String::class.java, "$tag-other"), null))
    }

    @Test
    fun bindBuildsEachTimeAndBindSingletonOnce() {
        val tag = UUID.randomUUID().toString()
        val registry = Component.INSTANCE.getRegistry()
        registry.bind(KeyTag(Any::class.java, "$tag-each")) { _, _ -> Any() }
        registry.bindSingleton(KeyTag(Any::class.java, "$tag-once")) { _, _ -> Any() }
        // dispose is called on the registry before any resolve, and both bindings still resolve
        // afterwards.
        registry.dispose()

        val each = KeyTag(Any::class.java, "$tag-each")
        val once = KeyTag(Any::class.java, "$tag-once")
        assertNotSame(Component.INSTANCE.resolve(each, null), Component.INSTANCE.resolve(each, null))
        assertSame(Component.INSTANCE.resolve(once, null), Component.INSTANCE.resolve(once, null))
    }

    @Test(expected = IllegalStateException::class)
    fun unboundKeyThrows() {
        Component.INSTANCE.resolve(KeyTag(String::class.java, UUID.randomUUID().toString()), null)
    }

    @Test(expected = IllegalStateException::class)
    fun keyIsBoundOnce() {
        val key = KeyTag(String::class.java, UUID.randomUUID().toString())
        Component.INSTANCE.getRegistry().bind(key) { _, _ -> "a" }
        // Binding a key a second time throws IllegalStateException, as resolving a key with no
        // binding does in the test above.
        Component.INSTANCE.getRegistry().bind(key) { _, _ -> "b" }
    }
}
