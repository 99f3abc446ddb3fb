package unnamed;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class InterpreterTest {

    static String run(String code, String var) {
        ScriptEnvironment env = new ScriptEnvironment();
        try {
            env.parse(new ByteArrayInputStream(code.getBytes("UTF-8")));
            Variant v = env.getVariable(var);
            return v == null ? "<none>" : v.type + ":" + v.value;
        } catch (Throwable e) {
            return "ERR " + e;
        }
    }

    static void t(final String code, final String var) {
        final String[] out = {"TIMEOUT"};
        Thread th = new Thread() {
            public void run() {
                out[0] = InterpreterTest.run(code, var);
            }
        };
        th.start();
        try {
            th.join(3000);
        } catch (InterruptedException e) {
        }
        System.err.println("CASE [" + code.replace("\n", "\\n") + "] => " + out[0]);
    }

    @Test
    public void explore() {
        t("var r = 0;\nif (true) r = 1;\n", "r");
        t("var r = 0;\nif (false) {\nr = 1;\n}\nelse {\nr = 2;\n}\n", "r");
        t("var r = 0;\nif (false) {\nr = 1;\n} \nelse {\nr = 2;\n}\n", "r");
        t("var r = 0;\nif (false) {\nr = 1;\n} else {\nr = 2;\n}\n", "r");
        t("var r = 0;\nif (true) {\nr = 1;\n} else {\nr = 2;\n}\n", "r");
        t("var r = 0;\nwhile (r < 3) {\nr = r + 1;\n}\n", "r");
        t("var r = 0;\nvar i = 0;\nfor (i = 0; i < 4; i = i + 1) {\nr = r + i;\n}\n", "r");
        t("var r = \"\";\nswitch (2) {\ncase 1:\nr = r + \"a\";\ncase 2:\nr = r + \"b\";\ncase 3:\nr = r + \"c\";\nbreak;\ndefault:\nr = r + \"d\";\n}\n", "r");
        t("var r = \"\";\nfunction f() {\ntry {\nreturn 1;\n} finally {\nr = \"fin\";\n}\nr = \"after\";\n}\nvar x = f();\nr = r + x;\n", "r");
        t("var r = 1 + 2 * 3;\n", "r");
        t("var r = 2147483647 + 1;\n", "r");
        t("var r = 7 / 2;\n", "r");
        t("var r = \"a\" + 1;\n", "r");
        t("var r = \"5\" == 5;\n", "r");
        t("var r = 0;\nvar i = 0;\nwhile (i < 5) {\ni = i + 1;\nif (i == 2) {\ncontinue;\n}\nif (i == 4) {\nbreak;\n}\nr = r + i;\n}\n", "r");
        t("var r = 0;\ndo {\nr = r + 1;\n} while (r < 3);\n", "r");
        t("var r = 0;\nfunction f(n) {\nif (n > 0) {\nf(n - 1);\n}\nr = r + 1;\n}\nf(3);\n", "r");
        t("var r = 5\n", "r");
        t("var r = 0;\nif (true)\n{\nr = 1;\n}\n", "r");
        t("var r = 0; var s = 1;\n", "s");
        t("var r = !0;\n", "r");
        t("var r = -3 + 1;\n", "r");
        t("var r = 1 < 2 && 2 < 3;\n", "r");
        t("var r = 6 & 3 | 8 ^ 1;\n", "r");
        t("var r = 1 << 4 >> 1;\n", "r");
        t("var r = 10 % 3;\n", "r");
        t("var r = 0;\nfunction g() {\nvar r = 5;\nreturn r;\n}\nr = g() + 1;\n", "r");
        t("var r = 0;\nif (true) {\nvar q = 3;\n}\nr = hasVariable(\"q\");\n", "r");
        t("var r = typeof(1);\n", "r");
        t("var r = String.length(\"abc\");\n", "r");
        t("var r = String.sub(\"abcdef\", 1, 3);\n", "r");
        t("undefinedfn(1);\n", "r");
        t("var r = alert();\n", "r");
        t("var r = String.charAt(\"abc\");\n", "r");
        t("x = 1;\n", "x");
        t("var s = getStructure();\ns.k = 7;\nvar r = s.k;\n", "r");
    }
}
