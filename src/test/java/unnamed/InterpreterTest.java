package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The interpreter's rules that package scripts rest on, run directly in a script environment.
 */
@RunWith(PhoneRunner.class)
public class InterpreterTest {

    /** Runs the lines in a fresh environment and returns the value of r as "type:value". */
    static String r(String... lines) {
        ScriptEnvironment env = run(lines);
        Variant r = env.getVariable("r");
        return r.type + ":" + r.value;
    }

    static ScriptEnvironment run(String... lines) {
        StringBuffer code = new StringBuffer();
        for (String line : lines) {
            code.append(line).append('\n');
        }
        ScriptEnvironment env = new ScriptEnvironment();
        try {
            env.parse(new ByteArrayInputStream(code.toString().getBytes("UTF-8")));
        } catch (Throwable e) {
            throw new AssertionError(e);
        }
        return env;
    }

    /** The first line of the error the lines raise. */
    static String error(String... lines) {
        try {
            run(lines);
        } catch (AssertionError e) {
            return e.getCause().getMessage().split("\n")[0];
        }
        fail("no error");
        return null;
    }

    @Test
    public void operatorsBindByPrecedenceAndScopesFollowBlocksAndCalls() {
        assertEquals("8:7", r("var r = 1 + 2 * 3;"));
        assertEquals("8:9", r("var r = (1 + 2) * 3;"));
        assertEquals("8:-2", r("var r = -3 + 1;"));
        assertEquals("4:1", r("var r = 10 % 3;"));
        assertEquals("4:11", r("var r = 6 & 3 | 8 ^ 1;"));
        assertEquals("8:8", r("var r = 1 << 4 >> 1;"));
        assertEquals("2:true", r("var r = 1 < 2 && 2 <= 2 && 3 != 4 && !false;"));
        assertEquals("2:true", r("var r = !0 == true;"));
        assertEquals("2:true", r("var r = !(1 == 2) && !(2 > 3);"));
        assertEquals("8:-1", r("var r = -(1 + 2) + 2;"));
        // A weaker operator after two rising levels climbs above both.
        assertEquals("8:-1", r("var r = 1 - 2 * 3 + 4;"));
        assertEquals("2:true", r("var r = 1 < 1 + 1 && 2 < 3;"));
        assertEquals("32:a1.5", r("var r = \"a\" + 1.5;"));
        assertEquals("2:true", r("var r = \"5\" == 5;"));
        assertEquals("2:true", r("var r = \"abc\" < \"abd\";"));

        // A function's var is its own; a block's var ends with the block; globals are shared.
        assertEquals("8:6", r("var r = 1;", "function g() {", "var r = 5;", "return r;", "}", "r = g() + 1;"));
        assertEquals("2:false", r("var r = 0;", "if (true) {", "var q = 3;", "}", "r = hasVariable(\"q\");"));
        assertEquals("8:3", r("var r = 0;", "function inc() {", "r = r + 1;", "}", "inc();", "inc();", "inc();"));
        assertEquals("4:7", r("var s = getStructure();", "s.k = 7;", "var r = s.k;"));
        assertEquals("Reference undefined variable: x", error("x = 1;"));
        assertEquals("Variable is exists already: r", error("var r = 1;", "var r = 2;"));
    }

    @Test
    public void controlFlowAndTheNativesArgumentChecks() {
        assertEquals("32:bc", r("var r = \"\";", "switch (2) {", "case 1:", "r = r + \"a\";", "case 2:", "r = r + \"b\";",
                "case 3:", "r = r + \"c\";", "break;", "default:", "r = r + \"d\";", "}"));
        assertEquals("32:d", r("var r = \"\";", "switch (9) {", "case 1:", "r = \"a\";", "break;", "default:", "r = \"d\";", "}"));
        // finally runs after a return, and the function still returns the value.
        assertEquals("32:fin1", r("var r = \"\";", "function f() {", "try {", "return 1;", "} finally {", "r = \"fin\";", "}",
                "r = \"after\";", "}", "var x = f();", "r = r + x;"));
        assertEquals("8:4", r("var r = 0;", "var i = 0;", "while (i < 5) {", "i = i + 1;", "if (i == 2) {", "continue;", "}",
                "if (i == 4) {", "break;", "}", "r = r + i;", "}"));
        assertEquals("8:6", r("var r = 0;", "var i = 0;", "for (i = 0; i < 4; i = i + 1) {", "r = r + i;", "}"));
        assertEquals("8:3", r("var r = 0;", "do {", "r = r + 1;", "} while (r < 3);"));
        assertEquals("8:13", r("var r = 0;", "do {", "r = r + 1;", "if (r < 3) {", "continue;", "}", "r = r + 10;",
                "} while (r < 3);"));
        // A function without a return passes null on as an argument.
        assertEquals("32:x", r("function g() {", "var q = 1;", "}", "function f(a) {", "return \"x\";", "}", "var r = f(g());"));
        assertEquals("4:2", r("var r = 0;", "if (false) {", "r = 1;", "} else {", "r = 2;", "}"));
        assertEquals("8:4", r("var r = 0;", "function f(n) {", "if (n > 0) {", "f(n - 1);", "}", "r = r + 1;", "}", "f(3);"));

        assertEquals("Invalid param count or type.", error("alert();"));
        assertEquals("Invalid param count or type.", error("var r = String.charAt(\"abc\");"));
        assertEquals("Invalid function name: nothing", error("nothing(1);"));
        assertEquals("Invalid parameter, need 1, given 2", error("function f(a) {", "return a;", "}", "f(1, 2);"));
        assertTrue(error("var r = 1;", "if (r) {", "r = 2;", "}").startsWith("Invalid expression for if"));
    }

    @Test(timeout = 30000)
    public void bodiesWithoutBracesElseChainsLineEndsAndWideIntegers() {
        // A body without braces is one whole statement; an else after it, even past a blank,
        // belongs to the nearest if.
        assertEquals("4:1", r("var r = 0;", "if (true) r = 1;"));
        assertEquals("4:2", r("var r = 0;", "if (false) r = 1; else r = 2;"));
        assertEquals("8:102", r("var r = 0;", "var a = 2;", "if (a == 1) r = 1;", "else if (a == 2) r = 2;", "else r = 3;",
                "r = r + 100;"));
        assertEquals("8:120", r("var r = 0;", "var a = 2;", "if (a == 1) {", "r = 1;", "} else if (a == 2) {", "r = 2;",
                "r = r * 10;", "} else {", "r = 3;", "}", "r = r + 100;"));
        assertEquals("4:1", r("var r = 0;", "if (true) {", "r = 1;", "} ", "else {", "r = 2;", "}"));
        assertEquals("8:55", r("function f(n) {", "if (n < 2) return n;", "return f(n - 1) + f(n - 2);", "}", "var r = f(10);"));
        assertEquals("8:60", r("var r = 0;", "var i = 0;", "for (i = 0; i < 4; i = i + 1)", "  r = r + i;", "r = r * 10;"));
        assertEquals("8:113", r("var r = 0;", "var i = 0;", "for (i = 0; i < 4; i = i + 1) if (i == 2) {", "r = r + 10;",
                "} else {", "r = r + 1;", "}", "r = r + 100;"));

        // A name or a number that ends its line without ';' is kept whole.
        assertEquals("8:12", r("function f(x) {", "return x", "}", "function g() {", "return 7", "}", "var r = f(5) + g();"));

        // An escape whose digits fail to parse stores nothing.
        assertEquals("32:aZb", r("var s = \"abcdef\";", "var r = \"a\\xZb\";"));

        // A capture cut short by an error leaves nothing for the next one.
        error("if (true) {", "r = 100;");
        assertEquals("8:1", r("var r = 0;", "if (true) {", "r = r + 1;", "}"));

        // int + int, int * int and int << int are widened before they can overflow.
        assertEquals("8:2147483648", r("var r = 2147483647 + 1;"));
        assertEquals("8:4294967296", r("var r = 65536 * 65536;"));
        assertEquals("8:2147483648", r("var r = 1 << 31;"));
    }
}
