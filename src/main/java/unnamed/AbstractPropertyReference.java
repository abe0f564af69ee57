/*
 * Base for a Kotlin bound property reference. The constructor arguments pass through unchanged to
 * PropertyReference0, and computeReflected builds the reflective KProperty0 through
 * Reflection.property0. invoke returns get(), so calling the reference reads the property.
 */
package unnamed;

import kotlin.jvm.internal.PropertyReference0;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KCallable;
import kotlin.reflect.KProperty0;

public abstract class AbstractPropertyReference extends PropertyReference0 implements KProperty0 {
    public AbstractPropertyReference(
            Object receiver,
            Class owner,
            String initName,
            String initSignature,
            int relationLevel
    ) {
        super(receiver, owner, initName, initSignature, relationLevel);
    }

    @Override
    public KCallable computeReflected() {
        return Reflection.property0(this);
    }

    @Override
    public Object invoke() {
        return get();
    }
}
