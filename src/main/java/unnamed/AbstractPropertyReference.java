package unnamed;

public abstract class AbstractPropertyReference extends PropertyReferenceBase implements GettableProperty {
    public AbstractPropertyReference(
            Object receiver,
            Class owner,
            String initName,
            String initSignature,
            int relationLevel
    ) {
        super(receiver, owner, initName, initSignature, relationLevel);
    }

    /**
     * invoke with no arguments returns get(), so calling the reference reads the property.
     */
    @Override
    public ReflectedCallable computeReflected() {
        return ReflectionSupport.propertyOf(this);
    }

    @Override
    public Object invoke() {
        return get();
    }
}
