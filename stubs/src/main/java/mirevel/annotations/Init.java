// Stand-in for the mirevel engine's own class, which can't be had.
package mirevel.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Init {
}
