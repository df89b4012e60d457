/*
 * Holds JavaPoet ClassName constants, each built from a package name plus one or more simple
 * names, for the processor to use when it emits code.
 */
package kh.hyper.compiler;

import com.squareup.javapoet.ClassName;

/**
 * The types that generated model classes refer to.
 */
public final class TypeNames {
    public static final ClassName ContentValues = ClassName.get("android.content", "ContentValues");
    public static final ClassName Cursor = ClassName.get("android.database", "Cursor");
    public static final ClassName TableInfo = ClassName.get("kh.hyper.db", "TableInfo");
    public static final ClassName FieldInfo = ClassName.get("kh.hyper.db", "FieldInfo");
    public static final ClassName ModelInfos = ClassName.get("kh.hyper.db", "ModelInfos");
    public static final ClassName HList = ClassName.get("kh.hyper.db", "HList");
    public static final ClassName Select = ClassName.get("kh.hyper.db", "Select");
    /**
     * Passing two simple names makes this the nested class Model.Base, not a top-level class named
     * Base.
     */
    public static final ClassName Model_Base = ClassName.get("kh.hyper.db", "Model", "Base");
}
