package com.melnevo.ide.intellij.util.actionsystem;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataContextWrapper;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.Separator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Utilities to work with the intellij actions system. */
public class ActionSystemUtils {
  /**
   * Wraps an {@link AnAction} so that the {@link AnActionEvent} passed to its update and
   * actionPerformed methods is enriched with the given data. The wrapper copies the presentation
   * of the original action so that they are interchangeable.
   *
   * @param action the {@link AnAction} to enrich; a {@link Separator} is returned as is
   * @param key    a unique identifier to look up that data value
   * @param value  a data value, may be {@code null}
   */
  @NotNull
  public static <T> AnAction enrichDataContext(@NotNull AnAction action,
      @NotNull DataKey<T> key,
      @Nullable T value) {
    // Separators are returned as is because they have no update or actionPerformed logic to wrap.
    if (action instanceof Separator) {
      return action;
    }

    // Each update and actionPerformed call wraps the incoming event anew, so the extra data is
    // present whatever data context the platform passes in.
    AnAction enrichedAction = new AnAction() {
      @Override
      public void update(AnActionEvent anActionEvent) {
        action.update(enrichDataContext(anActionEvent, key, value));
      }

      @Override
      public void actionPerformed(AnActionEvent anActionEvent) {
        action.actionPerformed(enrichDataContext(anActionEvent, key, value));
      }
    };
    // Copies the original's presentation so the wrapper looks the same in menus and toolbars.
    enrichedAction.copyFrom(action);
    return enrichedAction;
  }

  /**
   * Returns a new {@link AnActionEvent} that enriches an existing {@code event}'s
   * {@code DataContext} with additional data in the form of a {@code value} identified by a
   * {@code key} data key. All other elements of the new event are taken from the input
   * {@code event}.
   */
  @NotNull
  public static <T> AnActionEvent enrichDataContext(@NotNull AnActionEvent event,
      @NotNull DataKey<T> key,
      @Nullable T value) {
    DataContext enrichedDataContext =
        enrichDataContext(event.getDataContext(), key, value);
    // The presentation object is reused, so visibility or text set by the wrapped action's update
    // reaches the caller's presentation.
    return new AnActionEvent(event.getInputEvent(), enrichedDataContext, event.getPlace(),
        event.getPresentation(),
        event.getActionManager(), event.getModifiers());
  }

  /**
   * Decorates the {@link DataContext} with additional data in the form of a value identified by a
   * key.
   *
   * @param dataContext the underlying {@link DataContext} used for all other keys
   * @param key         a unique identifier to look up that data value
   * @param value       a data value, may be {@code null}
   */
  @NotNull
  public static <T> DataContext enrichDataContext(@NotNull DataContext dataContext,
      @NotNull DataKey<T> key, @Nullable T value) {
    return new DataContextWrapper(dataContext) {
      @Nullable
      @Override
      public Object getData(String dataId) {
        // The key always wins over the underlying context, even when value is null, so a null
        // value hides any data the wrapped context holds for that key.
        if (key.is(dataId)) {
          return value;
        } else {
          return super.getData(dataId);
        }
      }
    };
  }
}
