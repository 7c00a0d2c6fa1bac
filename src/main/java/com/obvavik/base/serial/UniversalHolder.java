/*
 * Captures the printer event stream as a tree so it can be replayed into any OutputPrinter.
 * Builder receives the events like a printer and builds object, collection and typed field nodes
 * under a stack of open contexts. build() wraps the first context opened as the root. print then
 * walks the tree depth first: a start call, the children's calls in insertion order, then the
 * matching end call, each with the node's stored option. Nodes are Serializable so a captured tree
 * can be stored and printed again.
 */
package com.obvavik.base.serial;

import com.obvavik.base.serial.OutputPrinter.CollectionOption;
import com.obvavik.base.serial.OutputPrinter.FieldOption;
import com.obvavik.base.serial.OutputPrinter.ObjectOption;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

/**
 * An "universal" representation of data that is serializable and can print the content multiple times.
 */
public final class UniversalHolder implements Serializable, UniversallyPrintable {

  
  /**
   * Empty root used when nothing was recorded; its print emits no events.
   */
  private static final UniversalContext NIL = new UniversalContext("") {
    @Override
    public void print(OutputPrinter out) {}
  };
  
  private final UniversalItem _o;
  
  UniversalHolder(UniversalItem context) {
    // requireNonNull rejects a null root, so a holder always has one.
    this._o = Objects.requireNonNull(context);
  }


  @Override
  public void print(final OutputPrinter out) {
    this._o.print(out);
  }
  
  
  public abstract static class UniversalItem implements Serializable, UniversallyPrintable {

    private final String _name;

    UniversalItem(String name) {
      this._name = name;
    }
    
    public String name() {
      return this._name;
    }
    
  }


  public abstract static class UniversalContext extends UniversalItem implements Serializable, UniversallyPrintable {

    /**
     * Children in the order the builder received them, which print replays unchanged.
     */
    private final List<UniversalItem> _items = new ArrayList<UniversalItem>();
    
    UniversalContext(String name) {
      super(name);
    }
    List<UniversalItem> items() {
      return _items;
    }

  }
  
  
  public static class UniversalObject extends UniversalContext implements Serializable, UniversallyPrintable {

    private final ObjectOption _option;
    
    UniversalObject(String name, ObjectOption option) {
      super(name);
      this._option = option;
    }
    
    public ObjectOption option() {
      return this._option;
    }

    @Override
    public void print(OutputPrinter out) {
      // The stored option is passed back unchanged, so the printer sees the same choice as when
      // the event was recorded.
      out.startObject(name(), this._option);
      for (UniversalItem item: this.items()) {
        item.print(out);
      }
      out.endObject();
    }
    
  }
  
  
  public static class UniversalCollection extends UniversalContext implements Serializable, UniversallyPrintable {

    private final CollectionOption _option;
    
    UniversalCollection(String name, CollectionOption option) {
      super(name);
      this._option = option;
    }
    
    public CollectionOption option() {
      return this._option;
    }

    @Override
    public void print(OutputPrinter out) {
      out.startCollection(this.name(), this._option);
      for (UniversalItem item: this.items()) {
        item.print(out);
      }
      out.endCollection();
    }
    
  }
  
  
  /**
   * T is bounded by Serializable so that each field node can be serialized together with its
   * value.
   */
  public abstract static class UniversalField<T extends Serializable> extends UniversalItem implements Serializable, UniversallyPrintable {
    
    private final T _value;
    private final FieldOption _option;
    
    UniversalField(String name, T value, FieldOption option) {
      super(name);
      this._value = value;
      this._option = option;
    }
    
    public T value() {
      return this._value;
    }
    
    public FieldOption option() {
      return this._option;
    }
    
  }
  
  
  public static final class UniversalStringField extends UniversalField<String> implements Serializable, UniversallyPrintable {
    UniversalStringField(String name, String value, FieldOption option) {
      super(name, value, option);
    }
    @Override
    public void print(OutputPrinter out) {
      out.field(this.name(), this.value(), this.option());
    }
  }
  public static final class UniversalStringArrayField extends UniversalField<String[]> implements Serializable, UniversallyPrintable {
    UniversalStringArrayField(String name, String[] values, FieldOption option) {
      super(name, values, option);
    }
    @Override
    public void print(OutputPrinter out) {
      out.field(this.name(), this.value(), this.option());
    }
  }
  public static final class UniversalLongField extends UniversalField<Long> implements Serializable, UniversallyPrintable {
    UniversalLongField(String name, Long value, FieldOption option) {
      super(name, value, option);
    }
    @Override
    public void print(OutputPrinter out) {
      // Unboxes the stored Long to call the primitive long overload; the builder boxed it on the
      // way in.
      out.field(this.name(), this.value().longValue(), this.option());
    }
  }
  public static final class UniversalBooleanField extends UniversalField<Boolean> implements Serializable, UniversallyPrintable {
    UniversalBooleanField(String name, Boolean value, FieldOption option) {
      super(name, value, option);
    }
    @Override
    public void print(OutputPrinter out) {
      // Unboxes the stored Boolean to reach the primitive boolean overload.
      out.field(this.name(), this.value().booleanValue(), this.option());
    }
  }
  
  
  /**
   * Records events rather than writing them; flush and close do nothing, and getType returns null
   * because no format is chosen.
   */
  public static class Builder extends OutputPrinter {
    
    /**
     * push and peek work on the head, so the head is the innermost open context and the tail is
     * the first one opened.
     */
    private Deque<UniversalContext> contexts = new ArrayDeque<UniversalContext>();

    public UniversalHolder build() {
      // peekLast takes the tail, the outermost context, so build works even while end calls are
      // still pending.
      UniversalContext context = this.contexts.peekLast();
      if (context == null) context = UniversalHolder.NIL;
      return new UniversalHolder(context);
    }


    @Override
    public OutputType getType() {
      return null;
    }


    @Override
    public void startObject(String name, ObjectOption option) {
      UniversalObject object = new UniversalObject(name, option);
      // With an empty stack the new object becomes the root; otherwise it is added as a child of
      // the innermost open context before being pushed.
      if (this.contexts.size() > 0) {
        UniversalContext context = this.contexts.peek();
        if (context != null) {
          context._items.add(object);
        }
      }
      this.contexts.push(object);
    }


    @Override
    public void endObject() {
      // The last context is never popped, so the root stays at the tail, and anything opened after
      // the root has ended is added as a child of the root.
      if (this.contexts.size() > 1) {
        this.contexts.pop();
      }
    }


    @Override
    public void startCollection(String name, CollectionOption option) {
      UniversalCollection collection = new UniversalCollection(name, option);
      if (this.contexts.size() > 0) {
        UniversalContext context = this.contexts.peek();
        if (context != null) {
          context._items.add(collection);
        }
      }
      this.contexts.push(collection);
    }


    @Override
    public void endCollection() {
      if (this.contexts.size() > 1) {
        this.contexts.pop();
      }
    }


    @Override
    public void field(String name, boolean value, FieldOption option) {
      this.addFieldIfContext(new UniversalBooleanField(name, value, option));
    }


    @Override
    public void field(String name, long value, FieldOption option) {
      this.addFieldIfContext(new UniversalLongField(name, value, option));
    }


    @Override
    public void field(String name, String value, FieldOption option) {
      this.addFieldIfContext(new UniversalStringField(name, value, option));
    }


    @SuppressWarnings("rawtypes")
    @Override
    public void field(String name, String[] values, FieldOption option) {
      this.addFieldIfContext(new UniversalStringArrayField(name, values, option));
    }
    
    @SuppressWarnings("rawtypes")
    private void addFieldIfContext(UniversalField field) {
      // A field sent before any object or collection has been opened finds no context and is
      // dropped.
      UniversalContext context = this.contexts.peek();
      if (context != null) {
        context._items.add(field);
      }
    }


    @Override
    public void flush() {}


    @Override
    public void close() {}
    
  }
  
}
