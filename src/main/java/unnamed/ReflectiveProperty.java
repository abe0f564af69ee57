/*
 * Base for one-argument Kotlin property references: computeReflected builds the KProperty1 through
 * Reflection.property1, getGetter and getDelegate forward to it, and invoke reads the value
 * through get.
 */
package unnamed;

import kotlin.jvm.internal.PropertyReference1;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KCallable;
import kotlin.reflect.KProperty;
import kotlin.reflect.KProperty1;

public abstract class ReflectiveProperty extends PropertyReference1 implements KProperty1 {

    public ReflectiveProperty() {
    }

    public ReflectiveProperty(Object receiver) {
        super(receiver);
    }

    /**
     * Passes the receiver, owner class, name, JVM signature and flags unchanged to
     * PropertyReference1.
     */
    public ReflectiveProperty(Object receiver, Class ownerClass, String name, String signature, int flags) {
        super(receiver, ownerClass, name, signature, flags);
    }

    @Override
    public KCallable computeReflected() {
        return Reflection.property1(this);
    }

    @Override
    public Object getDelegate(Object obj) {
        return ((KProperty1) getReflected()).getDelegate(obj);
    }

    public KProperty.Getter getPropertyGetter() {
        return getGetter();
    }

    @Override
    public KProperty1.Getter getGetter() {
        return ((KProperty1) getReflected()).getGetter();
    }

    @Override
    public Object invoke(Object obj) {
        return get(obj);
    }
}
