package unnamed;

public abstract class ReflectiveProperty extends BasePropertyReference implements OneArgProperty {

    public ReflectiveProperty() {
    }

    public ReflectiveProperty(Object receiver) {
        super(receiver);
    }

    public ReflectiveProperty(Object receiver, Class ownerClass, String name, String signature, int flags) {
        super(receiver, ownerClass, name, signature, flags);
    }

    @Override
    public ReflectedCallable computeReflected() {
        return ReflectionSupport.reflectProperty(this);
    }

    @Override
    public Object getDelegate(Object obj) {
        return ((OneArgProperty) getReflected()).getDelegate(obj);
    }

    public ReflectedProperty.Getter getPropertyGetter() {
        getGetter();
        return null;
    }

    @Override
    public OneArgProperty.Getter getGetter() {
        ((OneArgProperty) getReflected()).getGetter();
        return null;
    }

    @Override
    public Object invoke(Object obj) {
        return get(obj);
    }
}
