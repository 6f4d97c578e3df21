/*
 * Supplies the persistence layer with a descriptor and XML conversion for RequestBindingSet
 * objects. buildDescriptor marks the class persistent with no key properties, and the two
 * converters hand the work to RequestBindingSet's own XML methods.
 */
package com.eldatra.wrap.document.request;

import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class RequestBindingSetFactory extends ObjectFactory {

    public ClassDescriptor buildDescriptor() {
        ClassDescriptor descriptor = new ClassDescriptor();

        // The class is looked up on the first call and kept in the static field, so later calls
        // reuse it.
        descriptor.setDescribedClass(requestBindingSetClass == null ?
                requestBindingSetClass = classForName("com.eldatra.wrap.document.request.RequestBindingSet") :
                requestBindingSetClass);
        descriptor.setKeyPropertyNames(null);
        descriptor.setPersistent(true);
        descriptor.setPersistentLocation(101);
        descriptor.setPersistentFormat(201);

        return descriptor;
    }

    /**
     * This method must return a DOM node representation of object.
     */
    public Node convertToXml(Object object, String nodeName, Document doc) {
        // Throws ClassCastException if the object is not a RequestBindingSet.
        return ((RequestBindingSet)object).toXmlNode(nodeName, doc);
    }

    /**
     * This method must return an object
     * that was instantiated from node node.
     */
    public Object convertFromXml(Node node) {
        return RequestBindingSet.fromXmlNode(node);
    }

    static Class requestBindingSetClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            // Rethrown as an Error so callers need not handle a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
