/*
 * Binds a context to the binding owner given at construction and keeps that owner in a
 * package-visible field.
 */
package prirono;

public class OwnerBinding implements ContextBinding {

    final BindingOwner owner;

    OwnerBinding(BindingOwner bindingOwner) {
        owner = bindingOwner;
    }
}
