// Stand-in for Icepick's @State annotation (frankiesardo:icepick is not served): marks a field
// whose value Icepick keeps in the saved-state bundle.
package icepick;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface State {
}
