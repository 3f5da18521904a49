/*
 * Evaluates JavaScript with Nashorn and checks ScriptUtil.toStr: arrays become bracketed lists,
 * nested ones too, whole numbers lose any fraction or exponent (3, 1700000000000), strings are
 * trimmed and null stays null.
 */
package live.sidian.corelib.other;

import org.junit.jupiter.api.Test;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import javax.script.ScriptEngine;

import static org.junit.jupiter.api.Assertions.*;

class ScriptUtilTest {
    @Test
    void toStr() throws Exception {
        ScriptEngine js = new NashornScriptEngineFactory().getScriptEngine();
        assertEquals("[1, a, 2.5, [8]]", ScriptUtil.toStr(js.eval("[1, ' a ', 2.5, [Math.pow(2, 3)]]")));
        assertEquals("3", ScriptUtil.toStr(js.eval("1.5 * 2")));
        assertEquals("1700000000000", ScriptUtil.toStr(js.eval("1.7e12")));
        assertEquals("hi", ScriptUtil.toStr(js.eval("' hi '")));
        assertNull(ScriptUtil.toStr(null));
    }
}
