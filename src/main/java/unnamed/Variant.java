/*
 * Dynamically typed value cell: a type code paired with a boxed Boolean, Integer, Long, Double or
 * String, used as operand and result of numeric, bitwise, comparison and concatenation opcodes.
 * parse turns numeric text into an Integer, Long or Double cell; arithmetic and logical switch on
 * both operands' type codes, then on the opcode, and build a fresh result whose type comes from
 * setValue. Every cast in those switches relies on type matching the boxed class of value, which
 * setValue and parse keep but the public fields and constructors do not enforce.
 */
package unnamed;

public final class Variant
{
  /**
   * Static, so shared by all instances and threads; every use locks it and clears it.
   */
  private static StringBuffer scratch = new StringBuffer();

  // 1 undefined, 2 boolean, 4 int, 8 long, 16 double, 32 string
  public byte type = 1;
  /**
   * Must be the boxed class named by type; type 4 holding a Long, for example, makes arithmetic
   * throw ClassCastException.
   */
  public Object value = null;

  /**
   * Gives an undefined cell (type 1, null value) for copy and the operators to fill in.
   */
  private Variant()
  {
  }

  /**
   * Keeps the default type 1 whatever value is; only setValue derives the type from the value's
   * class.
   */
  public Variant(Object value)
  {
    this.value = value;
  }

  public Variant(byte type, Object value)
  {
    this.type = type;
    this.value = value;
  }

  /**
   * Shallow: the new cell shares the same value object rather than a copy of it.
   */
  public final Object copy()
  {
    Variant result = new Variant();

    result.type = type;
    result.value = value;

    return result;
  }

  /**
   * Compares by value across types: when either side is a double both are parsed as doubles,
   * otherwise their string forms are compared.
   */
  public final boolean equals(Object obj)
  {
    if(null == obj)
    {
      return false;
    }
    if(!(obj instanceof Variant))
    {
      return false;
    }
    Variant o = (Variant)obj;
    if(null != value && null != o.value)
    {
      if(0 != (0x10 & type) || 0 != (0x10 & o.type))
      {
        // Integer 2 against Double 2.0 gives 2.0 == 2.0, true; a non-numeric string against a
        // double makes parseDouble throw NumberFormatException out of equals.
        return (Double.parseDouble(value.toString()) ==
          Double.parseDouble(o.value.toString()));
      }
      else
      {
        // Integer 2 equals Long 2 and String "2" here, because all three print as "2".
        return value.toString().equals(o.value.toString());
      }
    }
    // Two undefined cells are equal; a cell with a value never equals one without.
    if(null == value && null == o.value)
    {
      return true;
    }
    return false;
  }

  public final String toString()
  {
    // An undefined or null-valued cell yields null rather than a string.
    if(null == value)
    {
      return null;
    }
    return value.toString();
  }

  /**
   * Sets value and derives type from its runtime class, keeping the two in step for the casts in
   * arithmetic and logical.
   */
  private void setValue(Object obj)
  {
    value = obj;
    if(null != value)
    {
      if(value instanceof Boolean)
      {
        type = 2;
        return;
      }
      else if(value instanceof Integer)
      {
        type = 4;
        return;
      }
      else if(value instanceof Long)
      {
        type = 8;
        return;
      }
      else if(value instanceof Double)
      {
        type = 16;
        return;
      }
      else if(value instanceof String)
      {
        type = 32;
        return;
      }
    }
    // Reached for null and for any other class, such as Short, which all become undefined.
    type = 1;
  }

  /**
   * Dispatches on x.type, then y.type, then opcode; any numeric pair gives a numeric result, and
   * any non-numeric operand falls to the concatenation path at the end.
   */
  static Variant arithmetic(int opcode, Variant x, Variant y)
    throws AppException
  {
    Variant result = new Variant();
    boolean error = false;

    switch(x.type)
    {
    case 4:
      {
        int x_v = ((Integer)x.value).intValue();

        switch(y.type)
        {
        case 4:
          {
            int y_v = ((Integer)y.value).intValue();
            switch(opcode)
            {
            case 769: // add
              // The sum is widened to long before adding, so Integer.MAX_VALUE plus 1 gives Long
              // 2147483648 instead of wrapping.
              result.setValue(new Long((long)x_v + y_v));
              break;
            case 770: // sub
              // Unlike add and mul, subtraction stays in int arithmetic and returns an Integer.
              result.setValue(new Integer(x_v - y_v));
              break;
            case 771: // mul
              result.setValue(new Long((long)x_v * y_v));
              break;
            case 772: // div
              // Integer division happens before conversion, so 7 and 2 give 3.0, and a zero
              // divisor throws ArithmeticException rather than AppException.
              result.setValue(new Double(x_v / y_v));
              break;
            case 785: // mod
              result.setValue(new Integer(x_v % y_v));
              break;
            case 786: // and
              result.setValue(new Integer(x_v & y_v));
              break;
            case 787: // or
              result.setValue(new Integer(x_v | y_v));
              break;
            case 788: // xor
              result.setValue(new Integer(x_v ^ y_v));
              break;
            case 801: // shift left
              // x is widened first, so 1 shifted by 40 gives 1099511627776; a long shift uses only
              // the low six bits of the distance.
              result.setValue(new Long((long)x_v << y_v));
              break;
            case 802: // shift right
              // The shift runs in int and only the result is boxed as a Long.
              result.setValue(new Long(x_v >> y_v));
              break;
            // An opcode not listed leaves the result undefined (type 1, null) with no exception,
            // unlike non-numeric operands.
            default: break;
            }
          }
          break;
        case 8:
          {
            // Mixing int with long promotes x to long, so every result here is a Long, except div.
            long y_v = ((Long)y.value).longValue();
            switch(opcode)
            {
            case 769: // add
              result.setValue(new Long(x_v + y_v));
              break;
            case 770: // sub
              result.setValue(new Long(x_v - y_v));
              break;
            case 771: // mul
              result.setValue(new Long(x_v * y_v));
              break;
            case 772: // div
              // Long division truncates before the Double is made, so 7 and 2L give 3.0.
              result.setValue(new Double(x_v / y_v));
              break;
            case 785: // mod
              result.setValue(new Long(x_v % y_v));
              break;
            case 786: // and
              result.setValue(new Long(x_v & y_v));
              break;
            case 787: // or
              result.setValue(new Long(x_v | y_v));
              break;
            case 788: // xor
              result.setValue(new Long(x_v ^ y_v));
              break;
            case 801: // shift left
              result.setValue(new Long(x_v << (int)y_v));
              break;
            case 802: // shift right
              result.setValue(new Long(x_v >> (int)y_v));
              break;
            default: break;
            }
          }
          break;
        case 16:
          {
            // Mixing int with double promotes x to double; mod uses the floating remainder, so 7
            // and 2.5 give 2.0.
            double y_v = ((Double)y.value).doubleValue();
            switch(opcode)
            {
            case 769: // add
              result.setValue(new Double(x_v + y_v));
              break;
            case 770: // sub
              result.setValue(new Double(x_v - y_v));
              break;
            case 771: // mul
              result.setValue(new Double(x_v * y_v));
              break;
            case 772: // div
              result.setValue(new Double(x_v / y_v));
              break;
            case 785: // mod
              result.setValue(new Double(x_v % y_v));
              break;
            case 786: // and
              // Bitwise operators truncate the double toward zero first, so 6 and 3.9 give 6 & 3 =
              // 2, boxed as 2.0.
              result.setValue(new Double((long)x_v & (long)y_v));
              break;
            case 787: // or
              result.setValue(new Double((long)x_v | (long)y_v));
              break;
            case 788: // xor
              result.setValue(new Double((long)x_v ^ (long)y_v));
              break;
            case 801: // shift left
              // Here x stays int, so the shift is an int shift by the truncated double, and the
              // int result is boxed as a Double.
              result.setValue(new Double(x_v << (int)(long)y_v));
              break;
            case 802: // shift right
              result.setValue(new Double(x_v >> (int)(long)y_v));
              break;
            default: break;
            }
          }
          break;
        default:
          // y is boolean, string or undefined, so the error path decides.
          error = true;
          break;
        }
      }
      break;
    case 8:
      {
        // A long x keeps every integer result as Long; only pairing with a double gives a Double.
        long x_v = ((Long)x.value).longValue();

        switch(y.type)
        {
        case 4:
          {
            int y_v = ((Integer)y.value).intValue();
            switch(opcode)
            {
            case 769: // add
              result.setValue(new Long(x_v + y_v));
              break;
            case 770: // sub
              result.setValue(new Long(x_v - y_v));
              break;
            case 771: // mul
              result.setValue(new Long(x_v * y_v));
              break;
            case 772: // div
              result.setValue(new Double(x_v / y_v));
              break;
            case 785: // mod
              result.setValue(new Long(x_v % y_v));
              break;
            case 786: // and
              result.setValue(new Long(x_v & y_v));
              break;
            case 787: // or
              result.setValue(new Long(x_v | y_v));
              break;
            case 788: // xor
              result.setValue(new Long(x_v ^ y_v));
              break;
            case 801: // shift left
              result.setValue(new Long(x_v << y_v));
              break;
            case 802: // shift right
              result.setValue(new Long(x_v >> y_v));
              break;
            default: break;
            }
          }
          break;
        case 8:
          {
            long y_v = ((Long)y.value).longValue();
            switch(opcode)
            {
            case 769: // add
              result.setValue(new Long(x_v + y_v));
              break;
            case 770: // sub
              result.setValue(new Long(x_v - y_v));
              break;
            case 771: // mul
              result.setValue(new Long(x_v * y_v));
              break;
            case 772: // div
              result.setValue(new Double(x_v / y_v));
              break;
            case 785: // mod
              result.setValue(new Long(x_v % y_v));
              break;
            case 786: // and
              result.setValue(new Long(x_v & y_v));
              break;
            case 787: // or
              result.setValue(new Long(x_v | y_v));
              break;
            case 788: // xor
              result.setValue(new Long(x_v ^ y_v));
              break;
            case 801: // shift left
              result.setValue(new Long(x_v << (int)y_v));
              break;
            case 802: // shift right
              result.setValue(new Long(x_v >> (int)y_v));
              break;
            default: break;
            }
          }
          break;
        case 16:
          {
            // Against a double, arithmetic is done in double and bitwise results are long values
            // boxed as Double.
            double y_v = ((Double)y.value).doubleValue();
            switch(opcode)
            {
            case 769: // add
              result.setValue(new Double(x_v + y_v));
              break;
            case 770: // sub
              result.setValue(new Double(x_v - y_v));
              break;
            case 771: // mul
              result.setValue(new Double(x_v * y_v));
              break;
            case 772: // div
              result.setValue(new Double(x_v / y_v));
              break;
            case 785: // mod
              result.setValue(new Double(x_v % y_v));
              break;
            case 786: // and
              result.setValue(new Double(x_v & (long)y_v));
              break;
            case 787: // or
              result.setValue(new Double(x_v | (long)y_v));
              break;
            case 788: // xor
              result.setValue(new Double(x_v ^ (long)y_v));
              break;
            case 801: // shift left
              result.setValue(new Double(x_v << (int)(long)y_v));
              break;
            case 802: // shift right
              result.setValue(new Double(x_v >> (int)(long)y_v));
              break;
            default: break;
            }
          }
          break;
        default:
          error = true;
          break;
        }
      }
      break;
    case 16:
      {
        // A double x makes every result a Double, bitwise and shift included.
        double x_v = ((Double)x.value).doubleValue();

        switch(y.type)
        {
        case 4:
          {
            int y_v = ((Integer)y.value).intValue();
            switch(opcode)
            {
            case 769: // add
              result.setValue(new Double(x_v + y_v));
              break;
            case 770: // sub
              result.setValue(new Double(x_v - y_v));
              break;
            case 771: // mul
              result.setValue(new Double(x_v * y_v));
              break;
            case 772: // div
              result.setValue(new Double(x_v / y_v));
              break;
            case 785: // mod
              result.setValue(new Double(x_v % y_v));
              break;
            case 786: // and
              // x is truncated toward zero, so 6.7 and 3 give 6 & 3 = 2, boxed as 2.0.
              result.setValue(new Double((long)x_v & y_v));
              break;
            case 787: // or
              result.setValue(new Double((long)x_v | y_v));
              break;
            case 788: // xor
              result.setValue(new Double((long)x_v ^ y_v));
              break;
            case 801: // shift left
              result.setValue(new Double((long)x_v << y_v));
              break;
            case 802: // shift right
              result.setValue(new Double((long)x_v >> y_v));
              break;
            default: break;
            }
          }
          break;
        case 8:
          {
            long y_v = ((Long)y.value).longValue();
            switch(opcode)
            {
            case 769: // add
              result.setValue(new Double(x_v + y_v));
              break;
            case 770: // sub
              result.setValue(new Double(x_v - y_v));
              break;
            case 771: // mul
              result.setValue(new Double(x_v * y_v));
              break;
            case 772: // div
              result.setValue(new Double(x_v / y_v));
              break;
            case 785: // mod
              result.setValue(new Double(x_v % y_v));
              break;
            case 786: // and
              result.setValue(new Double((long)x_v & y_v));
              break;
            case 787: // or
              result.setValue(new Double((long)x_v | y_v));
              break;
            case 788: // xor
              result.setValue(new Double((long)x_v ^ y_v));
              break;
            case 801: // shift left
              result.setValue(new Double((long)x_v << (int)y_v));
              break;
            case 802: // shift right
              result.setValue(new Double((long)x_v >> (int)y_v));
              break;
            default: break;
            }
          }
          break;
        case 16:
          {
            double y_v = ((Double)y.value).doubleValue();
            switch(opcode)
            {
            case 769: // add
              result.setValue(new Double(x_v + y_v));
              break;
            case 770: // sub
              result.setValue(new Double(x_v - y_v));
              break;
            case 771: // mul
              result.setValue(new Double(x_v * y_v));
              break;
            case 772: // div
              // Double division never throws: 1.0 over 0.0 gives Infinity and 0.0 over 0.0 gives
              // NaN.
              result.setValue(new Double(x_v / y_v));
              break;
            case 785: // mod
              result.setValue(new Double(x_v % y_v));
              break;
            case 786: // and
              result.setValue(new Double((long)x_v & (long)y_v));
              break;
            case 787: // or
              result.setValue(new Double((long)x_v | (long)y_v));
              break;
            case 788: // xor
              result.setValue(new Double((long)x_v ^ (long)y_v));
              break;
            case 801: // shift left
              result.setValue(new Double((long)x_v << (int)(long)y_v));
              break;
            case 802: // shift right
              result.setValue(new Double((long)x_v >> (int)(long)y_v));
              break;
            default: break;
            }
          }
          break;
        default:
          error = true;
          break;
        }
      }
      break;
    default:
      // x is boolean, string or undefined, so no numeric operation applies.
      error = true;
      break;
    }
    if(error)
    {
      // only "add" is allowed on non-numeric operands: string concatenation
      if(769 != opcode)
      {
        throw new AppException("Invalid math operator: " + opcode);
      }
      // Null values count as empty, so String "a" plus Integer 5 gives "a5", Integer 5 plus "a"
      // gives "5a", and Boolean true plus 1 gives "true1".
      String x_v = ((null == x.value)? "": x.value.toString());
      String y_v = ((null == y.value)? "": y.value.toString());
      // The static buffer is locked because every instance shares it, and it is cleared afterwards
      // so it does not keep the text.
      synchronized(scratch)
      {
        scratch.setLength(0);
        scratch.append(x_v).append(y_v);
        result.setValue(scratch.toString());
        scratch.setLength(0);
      }
    }

    return result;
  }

  /**
   * Equality works on any types; every other opcode needs two numeric or boolean operands, or two
   * strings for the ordering comparisons.
   */
  static Variant logical(int opcode, Variant x, Variant y)
    throws AppException
  {
    Variant result = new Variant();
    // 1041 equal, 1042 unequal
    if((1041 == opcode) || (1042 == opcode))
    {
      // Runs before any conversion, so strings, booleans and undefined cells compare here too, and
      // 2 equals 2.0 through equals.
      boolean flag = x.equals(y);
      result.setValue(new Boolean((1041 == opcode)? flag: !flag));
      return result;
    }

    boolean error = false;
    long x_v = 0;
    long y_v = 0;

    switch(x.type)
    {
    case 2:
      // Booleans count as 1 and 0, so they can take part in and, or and numeric comparisons.
      x_v = (((Boolean)x.value).booleanValue()? 1: 0);
      break;
    case 4:
      x_v = ((Integer)(x.value)).intValue();
      break;
    case 8:
      x_v = ((Long)(x.value)).longValue();
      break;
    case 16:
      // Doubles are truncated toward zero, so 2.9 against 2.5 compares 2 with 2: less is false and
      // greater or equal is true.
      x_v = (long)(((Double)x.value).doubleValue());
      break;
    default:
      error = true;
      break;
    }

    switch(y.type)
    {
    case 2:
      y_v = (((Boolean)y.value).booleanValue()? 1: 0);
      break;
    case 4:
      y_v = ((Integer)(y.value)).intValue();
      break;
    case 8:
      y_v = ((Long)(y.value)).longValue();
      break;
    case 16:
      y_v = (long)(((Double)y.value).doubleValue());
      break;
    default:
      error = true;
      break;
    }

    if(error)
    {
      // Only two strings can recover from the error; a string against a number, or a boolean
      // against undefined, still throws.
      if((x.type == y.type) && (32 == x.type))
      {
        String xt = x.value.toString();
        String yt = y.value.toString();
        error = false;
        switch(opcode)
        {
        case 1043: // less
          // compareTo is lexicographic, so "10" is less than "9".
          result.setValue(new Boolean(xt.compareTo(yt) < 0));
          break;
        case 1044: // less or equal
          result.setValue(new Boolean(xt.compareTo(yt) <= 0));
          break;
        case 1045: // greater
          result.setValue(new Boolean(xt.compareTo(yt) > 0));
          break;
        case 1046: // greater or equal
          result.setValue(new Boolean(xt.compareTo(yt) >= 0));
          break;
        default:
          // And and or on strings land here and throw.
          error = true;
          break;
        }
      }
      if(error)
      {
        throw new AppException("Invalid logical operator: " + opcode);
      }
    }
    else
    {
      // And and or treat any nonzero value as true; both operands are already computed, so nothing
      // short-circuits.
      switch(opcode)
      {
      case 1025: // and
        result.setValue(new Boolean((0 != x_v) && (0 != y_v)));
        break;
      case 1026: // or
        result.setValue(new Boolean((0 != x_v) || (0 != y_v)));
        break;
      case 1043: // less
        result.setValue(new Boolean(x_v < y_v));
        break;
      case 1044: // less or equal
        result.setValue(new Boolean(x_v <= y_v));
        break;
      case 1045: // greater
        result.setValue(new Boolean(x_v > y_v));
        break;
      case 1046: // greater or equal
        result.setValue(new Boolean(x_v >= y_v));
        break;
      default:
        error = true;
        break;
      }
    }
    if(error)
    {
      // By now error can only come from an unknown opcode on numeric operands.
      throw new AppException("Invalid logical operator(2): " + opcode);
    }

    return result;
  }

  /**
   * Picks the narrowest type that keeps the text: Double when there is a dot, else Integer when
   * the text round-trips, else Long.
   */
  static Variant parse(String str) throws AppException
  {
    try
    {
      Variant result = new Variant();
      // The dot must follow at least one character, so ".5" skips this branch, fails both integer
      // parses and ends in AppException.
      if(str.indexOf('.') > 0)
      {
        result.type = 16;
        result.value = new Double(Double.parseDouble(str));
      }
      else
      {
        try
        {
          int n = Integer.parseInt(str);
          // Only text that prints back unchanged stays an Integer; "007" parses as 7 but prints
          // "7", so it becomes Long 7.
          if(Integer.toString(n).equals(str))
          {
            result.type = 4;
            result.value = new Integer(n);
          }
          else
          {
            result.type = 8;
            result.value = new Long(Long.parseLong(str));
          }
        }
        catch(NumberFormatException e)
        {
          result.type = 8;
          result.value = new Long(Long.parseLong(str));
        }
      }

      return result;
    }
    catch(NumberFormatException e)
    {
      // Covers text that no branch can parse, such as "abc" or "1e5", which has no dot and fails
      // both integer parses.
      throw new AppException("Invalid number value: " + str);
    }
    catch(Throwable t)
    {
      // Catches anything else, such as a null str failing on indexOf.
      throw new AppException("Unknown error: " + t.toString());
    }
  }
}
