/*
 * Gives a fragment a name that name0 computes on the first name call and that is cached for the
 * fragment's life. Both constructors set up the lazy value without calling name0, so a subclass
 * may build the name from state that is set after construction.
 */
package io.nekohasekai.sagernet.ui;

import androidx.fragment.app.Fragment;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.jetbrains.annotations.NotNull;

public abstract class NamedFragment extends Fragment {
   @NotNull
   private final Lazy nameLazy;

   private final String getName() {
      return (String)this.nameLazy.getValue();
   }

   @NotNull
   public final String name() {
      return this.getName();
   }

   @NotNull
   public abstract String name0();

   public NamedFragment() {
      this.nameLazy = LazyKt.lazy(() -> name0());
   }

   public NamedFragment(int contentLayoutId) {
      super(contentLayoutId);
      this.nameLazy = LazyKt.lazy(() -> name0());
   }
}
