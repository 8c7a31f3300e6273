/*
 * Builds a map from table name to TableDef by reading an asset through InfocUtils.readLines, which
 * calls onLine for each trimmed line and then onDone with whether the whole file was read. Because
 * readLines calls back synchronously, the constructor's logging runs only after every line has
 * been parsed and loaded has been set. A line that fails to parse is logged and skipped, so the
 * other tables still load. getTable is then a plain name lookup.
 */
package app.infoc2;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Loads table definitions, one per line, from an asset file and logs what was loaded. */
public final class InfocFormat implements LineListener {
    /**
     * Set only through onDone. It is false when the asset could not be opened or read. It does not
     * reflect bad lines, because onLine catches its own parse errors.
     */
    public boolean loaded;
    /**
     * The map is filled during the constructor, and its initializer has already run by then. A
     * later line with the same table name replaces the earlier one.
     */
    public final HashMap tables = new HashMap();

    public InfocFormat(Context context, String assetPath) {
        Intrinsics.checkNotNullParameter(context, "context");
        InfocUtils.warn("========== KsInfocFormat 初始化开始 ==========");
        InfocUtils.warn("文件路径: " + assetPath);
        // Both callbacks run inside this call, so tables and loaded are final by the time it
        // returns.
        InfocUtils.readLines(context, assetPath, this);
        if (this.loaded) {
            InfocUtils.warn("========================================");
            InfocUtils.warn("✅ KsInfocFormat 初始化成功");
            InfocUtils.warn("表数量: " + this.tables.size());
            InfocUtils.warn("表列表:");
            for (Map.Entry entry : (Set<Map.Entry>) this.tables.entrySet()) {
                String key = (String) entry.getKey();
                TableDef tableDef = (TableDef) entry.getValue();
                String tableLine = "  - " + key + ":" + ((int) tableDef.id);
                Log.w("[KsInfoc]", tableLine.toString());
                StringBuilder fieldsLine = new StringBuilder("    字段: ");
                StringBuilder fieldsJoined = new StringBuilder();
                Iterator it = tableDef.fields.iterator();
                while (it.hasNext()) {
                    Object next = it.next();
                    FieldDef fieldDef = (FieldDef) next;
                    // A separator goes only between entries, giving output such as "uid:int64
                    // ok:bit".
                    if (fieldsJoined.length() > 0) {
                        fieldsJoined.append(" ");
                    }
                    fieldsJoined.append(fieldDef.name + ":" + fieldDef.type);
                }
                String joined = fieldsJoined.toString();
                fieldsLine.append(joined);
                String outputStrFields = fieldsLine.toString();
                Log.w("[KsInfoc]", outputStrFields.toString());
            }
            Log.w("[KsInfoc]", "========================================");
            return;
        }
        Log.e("[KsInfoc]", "❌ KsInfocFormat 初始化失败");
    }

    @Override // app.infoc2.LineListener
    public final void onLine(String line) {
        Intrinsics.checkNotNullParameter(line, "line");
        // Lines arrive already trimmed, so whitespace-only lines are skipped here too.
        if (line.length() == 0) {
            return;
        }
        // TableDef throws on a line such as "login" with no colon (index out of range) or
        // "login:x" (NumberFormatException). Such a line is logged and dropped.
        try {
            TableDef td = new TableDef(line);
            String tableName = td.name;
            if (tableName != null) {
                this.tables.put(tableName, td);
            }
        } catch (Exception e) {
            String outputStr = "KsInfocFormat => 解析行失败: " + line + ", 错误: " + e.getMessage();
            Log.e("[KsInfoc]", outputStr.toString());
        }
    }

    /**
     * Returns null for a name that was never loaded.
     */
    public final TableDef getTable(String name) {
        return (TableDef) this.tables.get(name);
    }

    @Override // app.infoc2.LineListener
    public final void onDone(boolean done) {
        this.loaded = done;
    }
}
