/*
 * Turns one annotated model class element into a JavaPoet TypeSpec for a public final subclass of
 * kh.hyper.db.Model.Base that is stored in an SQLite table. parseFrom walks the element's fields
 * twice. The first pass handles @Column fields and gives each a private field, fluent accessors, a
 * Cursor read, a ContentValues put and a FieldInfo schema entry. The second pass turns relation
 * fields into HList fields whose hooks keep the other model, and for many-to-many a shared join
 * class, in step. Specs are shared through ModelParser's static maps so that relation code can
 * read another model's reverse field names and id column. build follows parseFrom and assembles
 * the accumulated builders into the final class.
 */
package kh.hyper.compiler;

import com.squareup.javapoet.ArrayTypeName;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;
import com.squareup.javapoet.WildcardTypeName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.util.Elements;
import javax.tools.Diagnostic;

import kh.hyper.db.annotations.BelongTo;
import kh.hyper.db.annotations.Column;
import kh.hyper.db.annotations.HasAndBelongToMany;
import kh.hyper.db.annotations.HasMany;
import kh.hyper.db.annotations.Table;

/**
 * Holds the partly built JavaPoet builders that parseFrom fills and build assembles; one instance
 * describes one generated model class.
 */
public class ModelSpec {
    private static final String DEFAULT_ID_COLUMN_NAME = "__id";
    /**
     * Package of the annotated class, read from the element utilities in parseFrom.
     */
    protected String packageName;
    protected String idColumnName;
    protected TypeSpec.Builder typeSpec;
    /**
     * Bodies of the generated overrides, filled one statement at a time as fields are met, so
     * their statements follow the field order of the annotated class.
     */
    protected MethodSpec.Builder loadFromCursorSpec;
    protected MethodSpec.Builder contentValuesSpec;
    protected MethodSpec.Builder constructorSpec;
    /**
     * parseFrom adds nothing to preDelete or preSave, so they are emitted as empty overrides. Each
     * relation list adds one clear to postDelete and one save to postSave.
     */
    protected MethodSpec.Builder preDeleteSpec;
    protected MethodSpec.Builder postDeleteSpec;
    protected MethodSpec.Builder preSaveSpec;
    protected MethodSpec.Builder postSaveSpec;
    /**
     * Body of the generated static initializer: a local TableInfo, one FieldInfo local per stored
     * column added to it, the id column name and finally the ModelInfos registration.
     */
    protected CodeBlock.Builder staticCodeBlock;
    protected List<FieldSpec.Builder> columnFields = new ArrayList<>();
    protected Map<TypeName,String> mtmFieldMap = new HashMap<>();
    protected Map<TypeName,String> belongToFieldMap = new HashMap<>();

    protected Messager messager;
    protected Elements elementUtils;

    /**
     * SQLite storage class names written into each FieldInfo.
     */
    private static final String SQLITE_TYPE_INTEGER = "INTEGER";
    private static final String SQLITE_TYPE_REAL = "REAL";
    private static final String SQLITE_TYPE_TEXT = "TEXT";
    private static final String SQLITE_TYPE_BLOB = "BLOB";

    /**
     * Keeps the element utilities for the package lookup and the messager for printLog.
     */
    public ModelSpec(ProcessingEnvironment pe, RoundEnvironment re) {
        elementUtils = pe.getElementUtils();
        messager =  pe.getMessager();
    }

    public void parseFrom(Element classElement) {
        String className = classElement.getSimpleName().toString();
        // The generated class name is the annotated class name without its last character
        String name = className.substring(0, className.length() - 1);
        // The spec is registered under the generated simple name before any field is read.
        // Relation fields in other models look it up there to find the reverse field and the id
        // column. ModelParser parses every model once before the pass that writes, so those names
        // resolve whatever the parse order.
        ModelParser.modelSpecMap.put(name, this);
        packageName = elementUtils.getPackageOf(classElement).getQualifiedName().toString();
        // ClassName of the generated type, e.g. an annotated User_ yields User. It is used for
        // setter return types, Outer.this references and the keys of other specs' relation maps.
        ClassName typeClassName = ClassName.bestGuess(name);
        ClassName list = ClassName.get("java.util", "List");
        // The overrides of Model.Base that this class needs are added in parseFrom and in build.
        typeSpec = TypeSpec.classBuilder(name)
                .addModifiers(Modifier.PUBLIC)
                .addModifiers(Modifier.FINAL)
                .superclass(ClassName.get("kh.hyper.db", "Model", "Base"));

        // getContentValues opens with a new ContentValues. Each stored field appends one put, and
        // build appends the return.
        contentValuesSpec = MethodSpec.methodBuilder("getContentValues")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .returns(TypeNames.ContentValues)
                .addStatement("$T cv = new $T()", TypeNames.ContentValues, TypeNames.ContentValues);
        // Relation fields append their HList assignments after super(), so every generated
        // instance owns its lists from construction on.
        constructorSpec = MethodSpec.constructorBuilder()
                .addModifiers(Modifier.PUBLIC)
                .addStatement("super()");

        // The four hooks start with empty bodies; only the relation pass adds statements, and only
        // to postDelete and postSave.
        preDeleteSpec = MethodSpec.methodBuilder("preDelete")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PROTECTED);

        postDeleteSpec = MethodSpec.methodBuilder("postDelete")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PROTECTED);

        preSaveSpec = MethodSpec.methodBuilder("preSave")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PROTECTED);

        postSaveSpec = MethodSpec.methodBuilder("postSave")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PROTECTED);

        // The element must carry @Table, because its value is read without a null check; that
        // value becomes the TableInfo name.
        Table table = classElement.getAnnotation(Table.class);
        String tableName = table.value();
        staticCodeBlock = CodeBlock.builder();
        // Every FieldInfo added later is a local of this same static block and is appended to
        // tableInfo, and the block ends with the registration.
        staticCodeBlock.addStatement("$T tableInfo = new $T($S)", TypeNames.TableInfo, TypeNames.TableInfo, tableName);

        loadFromCursorSpec = MethodSpec.methodBuilder("loadFromCursor")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .addParameter(TypeNames.Cursor, "cursor");

        // Stays null unless a @Column sets primary_key. The second pass, getId and setId all read
        // it, so it has to be settled before the relation fields are handled.
        String primaryKeyField = null;
        // Defaults to long, the type of the __id field. setId casts its long argument to this
        // type.
        TypeName primaryKeyType = TypeName.LONG;
        // First pass: only fields with @Column. The primary key is therefore known before any
        // relation query is generated.
        for (Element e : classElement.getEnclosedElements()) {
            if (e.getKind() == ElementKind.FIELD) {
                // The mirror's string form drives every type switch below, e.g. int,
                // java.lang.String, java.lang.Byte[] or java.util.List<Tag>.
                String typeStr = e.asType().toString();
                String fieldName = e.getSimpleName().toString();

                TypeName fieldTypeName = bestGuess(typeStr);
                Column columnAnnotation = e.getAnnotation(Column.class);
                if( columnAnnotation != null ) {
                    String columnName = columnAnnotation.value();
                    // An empty @Column value falls back to the field name, e.g. @Column int age
                    // maps to the column age.
                    if( "".equals(columnName) ) {
                        columnName = fieldName;
                    }

                    // Types outside the table are taken as model references and map to INTEGER,
                    // which holds the referenced id.
                    String dbTypeName = getDBType(typeStr);

                    // The field keeps its declared name and type but becomes private. Access goes
                    // through the getter and the fluent setter below, which share the field's
                    // name; the setter also marks the model dirty.
                    FieldSpec.Builder field = FieldSpec.builder(fieldTypeName, fieldName);
                    columnFields.add(field);
                    field.addModifiers(Modifier.PRIVATE);
                    typeSpec.addField(field.build());
                    // Getter Methods
                    typeSpec.addMethod(MethodSpec.methodBuilder(fieldName)
                            .addModifiers(Modifier.PUBLIC)
                            .returns(fieldTypeName)
                            .addStatement("return $N", fieldName)
                            .build());
                    // Setter Methods
                    typeSpec.addMethod(MethodSpec.methodBuilder(fieldName)
                            .addModifiers(Modifier.PUBLIC)
                            .addParameter(fieldTypeName, fieldName)
                            .returns(typeClassName)
                            .addStatement("this.$N = $N", fieldName, fieldName)
                            .addStatement("setDirty(true)")
                            .addStatement("return this")
                            .build());

                    // getColumnIndex returns -1 when the cursor lacks the column; the field then
                    // keeps its current value. Generated locals take the field's name as a prefix,
                    // e.g. age_index.
                    loadFromCursorSpec.addStatement("int $N_index = cursor.getColumnIndex($S)", fieldName, columnName);
                    loadFromCursorSpec.beginControlFlow("if ($N_index != -1) ", fieldName);
                    // A null function name means the type is not one of the mapped primitives,
                    // boxes, String or byte arrays, so the field is read as a referenced model's
                    // id. The Byte[] case is checked first because it needs a copy loop.
                    String functionName = getCursorFunctionName(typeStr);
                    if ("java.lang.Byte[]".equals(typeStr)) {
                        // A Byte[] is copied element by element from and to its BLOB's byte[].
                        loadFromCursorSpec.addStatement("byte[] $N_blob = cursor.$N($N_index)", fieldName, functionName, fieldName)
                                .addStatement("$N = $N_blob == null ? null : new Byte[$N_blob.length]", fieldName, fieldName, fieldName)
                                .beginControlFlow("for (int i = 0; $N != null && i < $N.length; i++)", fieldName, fieldName)
                                .addStatement("$N[i] = $N_blob[i]", fieldName, fieldName)
                                .endControlFlow();
                    } else if (functionName != null) {
                        // The template receives the field, the getter and the field again, e.g.
                        // for an int field age it gives age = cursor.getInt(age_index). The
                        // boolean, byte and char templates add a conversion.
                        loadFromCursorSpec.addStatement(getCursorStatement(typeStr), fieldName, functionName, fieldName);
                    } else {
                        // A model reference is stored as a long id and reloaded through the
                        // referenced type's static find. The type is written as its qualified name
                        // from the mirror string.
                        loadFromCursorSpec.addStatement("long $N_id = cursor.getLong($N_index)", fieldName, fieldName);
                        loadFromCursorSpec.addStatement("$N = $N.find($N_id)", fieldName, typeStr, fieldName);
                    }
                    loadFromCursorSpec.endControlFlow();

                    // The FieldInfo local takes the column's name, so each column name must be a
                    // valid Java identifier that differs from every other column and from
                    // tableInfo, or the generated static block cannot compile.
                    staticCodeBlock.addStatement("$T $N = new $T($S,$S)", TypeNames.FieldInfo,columnName,TypeNames.FieldInfo,columnName,dbTypeName);
                    // Each enabled annotation option adds one flag. The flag constant is written
                    // as plain text, qualified by the simple name FieldInfo.
                    if( columnAnnotation.not_null() ) {
                        staticCodeBlock.addStatement("$N.addFlag($N)", columnName, "FieldInfo.NOT_NULL");
                    }
                    if( columnAnnotation.auto_increment() ) {
                        staticCodeBlock.addStatement("$N.addFlag($N)", columnName, "FieldInfo.AUTOINCREMENT");
                    }
                    // When several columns set primary_key, each one gets the flag, but the last
                    // one read supplies the id field, its type and idColumnName.
                    if( columnAnnotation.primary_key() ) {
                        staticCodeBlock.addStatement("$N.addFlag($N)", columnName, "FieldInfo.PRIMARY_KEY");
                        primaryKeyField = fieldName;
                        primaryKeyType = fieldTypeName;
                        idColumnName = columnName;
                    }
                    staticCodeBlock.addStatement("tableInfo.getFieldInfos().add($N)",columnName);

                    // The BLOB put needs a byte[], so a Byte[] is unboxed element by element. A
                    // null array is put as null, and a null element would throw
                    // NullPointerException on unboxing.
                    if ("java.lang.Byte[]".equals(typeStr)) {
                        contentValuesSpec.addStatement("byte[] $N_blob = $N == null ? null : new byte[$N.length]", fieldName, fieldName, fieldName)
                                .beginControlFlow("for (int i = 0; $N_blob != null && i < $N_blob.length; i++)", fieldName, fieldName)
                                .addStatement("$N_blob[i] = $N[i]", fieldName, fieldName)
                                .endControlFlow()
                                .addStatement("cv.put($S,$N_blob)", columnName, fieldName);
                    } else if (functionName != null) {
                        // ContentValues has no put for a char, which is stored as a one-character
                        // TEXT.
                        boolean isChar = "char".equals(typeStr) || "java.lang.Character".equals(typeStr);
                        // Every other mapped type goes straight to the matching ContentValues put
                        // overload, e.g. cv.put("age",age).
                        contentValuesSpec.addStatement(isChar ? "cv.put($S,String.valueOf($N))" : "cv.put($S,$N)", columnName, fieldName);
                    } else {
                        // A referenced model is stored as its id, and a null reference is stored
                        // as 0.
                        contentValuesSpec.addStatement("cv.put($S,$N == null ? 0 : $N.getId())", columnName, fieldName, fieldName);
                    }
                }

            }
        }

        // Without an explicit key, a hidden long __id field is added and described as an
        // autoincrementing INTEGER primary key. It is read back from the cursor but never put into
        // getContentValues, so in generated code only loadFromCursor or setId sets it.
        if( primaryKeyField == null ) {
            primaryKeyField = DEFAULT_ID_COLUMN_NAME;
            idColumnName = DEFAULT_ID_COLUMN_NAME;
            typeSpec.addField(
                FieldSpec.builder(long.class, primaryKeyField)
                        .addModifiers(Modifier.PRIVATE)
                        .build()
            );

            staticCodeBlock.addStatement("$T $N = new $T($S,$S)", TypeNames.FieldInfo,primaryKeyField,TypeNames.FieldInfo,primaryKeyField,SQLITE_TYPE_INTEGER);
            staticCodeBlock.addStatement("$N.addFlag($N)", primaryKeyField, "FieldInfo.PRIMARY_KEY");
            staticCodeBlock.addStatement("$N.addFlag($N)", primaryKeyField, "FieldInfo.AUTOINCREMENT");
            staticCodeBlock.addStatement("tableInfo.getFieldInfos().add($N)",primaryKeyField);

            loadFromCursorSpec.addStatement("int $N_index = cursor.getColumnIndex($S)",primaryKeyField, primaryKeyField);
            loadFromCursorSpec.beginControlFlow("if ($N_index != -1) ", primaryKeyField);
            loadFromCursorSpec.addStatement("$N = cursor.getLong($N_index)", primaryKeyField, primaryKeyField);
            loadFromCursorSpec.endControlFlow();
        }
        // Other specs read idColumnName, the id's column, when they generate many-to-many queries
        // against this model. It is only set at this point of parsing.
        staticCodeBlock.addStatement("tableInfo.setIdColumnName($S)",idColumnName);

        // Second pass over the same fields, this time for relations. Its load statements come
        // after every column read, so the id field already holds the row's value when the relation
        // queries bind it.
        for (Element e : classElement.getEnclosedElements()) {
            if (e.getKind() == ElementKind.FIELD) {
                String typeStr = e.asType().toString();
                String fieldName = e.getSimpleName().toString();
                TypeName fieldTypeName = bestGuess(typeStr);

                HasAndBelongToMany mtmAnnotation = e.getAnnotation(HasAndBelongToMany.class);
                if (mtmAnnotation != null) {
                    // The element type is the text between the first '<' and the first '>', e.g.
                    // java.util.List<Tag> gives Tag. The declared collection type itself is
                    // replaced by HList.
                    int left = typeStr.indexOf('<');
                    int right = typeStr.indexOf('>');
                    TypeName savedType = bestGuess(typeStr.substring(left + 1, right).trim());

                    // The spec of the element type reads this entry when it builds its own list
                    // for this model.
                    mtmFieldMap.put(savedType,fieldName);

                    FieldSpec.Builder field = FieldSpec.builder(ParameterizedTypeName.get(TypeNames.HList, savedType), fieldName);
                    field.addModifiers(Modifier.PRIVATE);
                    typeSpec.addField(field.build());

                    // The lookup key is the simple generated name, so it only matches when the
                    // type argument is written as that same string.
                    ModelSpec targetModelSpec = ModelParser.modelSpecMap.get(savedType.toString());
                    // When the target is no model or has no many-to-many field of this type,
                    // the accessor name "X" is emitted instead.
                    String mtmTargetFieldName = (targetModelSpec == null ? "X" : targetModelSpec.mtmFieldMap.get(typeClassName));
                    if( mtmTargetFieldName == null ) {
                        mtmTargetFieldName = "X";
                    }

                    // Both sides of a pair get the same join class, because createMTMType caches
                    // it under the sorted pair name.
                    TypeSpec mtmType = createMTMType(typeClassName, savedType);
                    // The join class is always referenced in package kh.hyper.db, whatever this
                    // model's package is.
                    ClassName mtmTypeName = ClassName.get("kh.hyper.db", mtmType.name);

                    // Adding a target puts this model into the target's reverse list through
                    // addSilence, then saves a join row holding both ids through setters named
                    // after each type, such as User_id. The row stores this.getId() as it is at
                    // the time of the add. Removing a target reverses the list change and deletes
                    // the join rows that match both ids.
                    TypeSpec listType = TypeSpec.anonymousClassBuilder("", savedType)
                            .superclass(ParameterizedTypeName.get(TypeNames.HList, savedType))
                            .addMethod(MethodSpec.methodBuilder("onAddModel")
                                    .addModifiers(Modifier.PROTECTED, Modifier.FINAL)
                                    .addAnnotation(Override.class)
                                    .addParameter(savedType, "model")
                                    .addStatement("model.$N().addSilence($T.this)",mtmTargetFieldName,typeClassName)
                                    .addStatement("$T t = new $T()", mtmTypeName, mtmTypeName)
                                    .addStatement("t.$T_id($T.this.getId())", typeClassName, typeClassName)
                                    .addStatement("t.$T_id(model.getId())", savedType)
                                    .addStatement("t.save()")
                                    .build())
                            .addMethod(MethodSpec.methodBuilder("onRemoveModel")
                                    .addModifiers(Modifier.PROTECTED, Modifier.FINAL)
                                    .addAnnotation(Override.class)
                                    .addParameter(savedType, "model")
                                    .addStatement("model.$N().removeSilence($T.this)",mtmTargetFieldName,typeClassName)
                                    .addStatement("$T.delete(\"$T_id=? AND $T_id=?\",new String[]{String.valueOf($T.this.getId()),String.valueOf(model.getId())})",mtmTypeName,typeClassName,savedType,typeClassName)
                                    .build())
                            .addMethod(MethodSpec.methodBuilder("onSaveModel")
                                    .addModifiers(Modifier.PROTECTED, Modifier.FINAL)
                                    .addAnnotation(Override.class)
                                    .addParameter(savedType, "model")
                                    .addStatement("model.save()")
                                    .build())
                            .build();

                    // The anonymous list is created in the generated constructor, so no two
                    // instances share a list.
                    constructorSpec.addStatement("$N = $L", fieldName, listType);
                    postDeleteSpec.addStatement("$N.clear()", fieldName);
                    postSaveSpec.addStatement("$N.save()", fieldName);

                    // Loads the targets whose id column appears in the join table next to this
                    // model's id. For example, for User with List<Tag> the query is __id IN
                    // (SELECT Tag_id FROM __Tag_User WHERE User_id=?), bound to
                    // String.valueOf(__id).
                    loadFromCursorSpec.addStatement("List<$T> $T_list = new $T().from($T.class).where(\"$N IN (SELECT $T_id FROM __$T WHERE $T_id=?)\",new String[]{String.valueOf($N)}).queryList()",
                            savedType,savedType, TypeNames.Select, savedType,targetModelSpec == null ? DEFAULT_ID_COLUMN_NAME : targetModelSpec.idColumnName,savedType,mtmTypeName,typeClassName,primaryKeyField);
                    // Loaded targets go into the list through addSilence, the same call the hooks
                    // make on the other side's list.
                    loadFromCursorSpec.beginControlFlow("for($T model : $T_list)",savedType, savedType)
                            .addStatement("$N.addSilence(model)", fieldName)
                            .endControlFlow();

                    // Only a getter is generated for a relation list; no setter replaces the list.
                    typeSpec.addMethod(MethodSpec.methodBuilder(fieldName)
                            .addModifiers(Modifier.PUBLIC)
                            .returns(ParameterizedTypeName.get(TypeNames.HList, savedType))
                            .addStatement("return $N", fieldName)
                            .build());

                } else {
                    // @BelongTo is only checked when the field has no @HasAndBelongToMany. Its
                    // column is always the field name, and no @Column options apply to it.
                    BelongTo belongToAnnotation = e.getAnnotation(BelongTo.class);
                    if( belongToAnnotation != null) {
                        // Keyed by the owner's type, so that the owner's @HasMany side can find
                        // this field's name.
                        belongToFieldMap.put(fieldTypeName,fieldName);
                        String columnName = fieldName;
                        FieldSpec.Builder field = FieldSpec.builder(fieldTypeName, fieldName);
                        columnFields.add(field);
                        field.addModifiers(Modifier.PRIVATE);
                        typeSpec.addField(field.build());
                        // Getter Methods
                        typeSpec.addMethod(MethodSpec.methodBuilder(fieldName)
                                .addModifiers(Modifier.PUBLIC)
                                .returns(fieldTypeName)
                                .addStatement("return $N", fieldName)
                                .build());
                        // Setter Methods
                        typeSpec.addMethod(MethodSpec.methodBuilder(fieldName)
                                .addModifiers(Modifier.PUBLIC)
                                .addParameter(fieldTypeName, fieldName)
                                .returns(typeClassName)
                                .addStatement("this.$N = $N", fieldName, fieldName)
                                .addStatement("setDirty(true)")
                                .addStatement("return this")
                                .build());

                        loadFromCursorSpec.addStatement("int $N_index = cursor.getColumnIndex($S)", fieldName, columnName);
                        loadFromCursorSpec.beginControlFlow("if ($N_index != -1) ", fieldName);
                        // Like a @Column model reference, the owner is stored as its id and
                        // reloaded through the owner type's find.
                        loadFromCursorSpec.addStatement("long $N_id = cursor.getLong($N_index)", fieldName, fieldName);
                        loadFromCursorSpec.addStatement("$N = $N.find($N_id)", fieldName, typeStr, fieldName);
                        loadFromCursorSpec.endControlFlow();

                        // The reference column is a plain INTEGER with no flags.
                        staticCodeBlock.addStatement("$T $N = new $T($S,$S)", TypeNames.FieldInfo,columnName,TypeNames.FieldInfo,columnName,SQLITE_TYPE_INTEGER);
                        staticCodeBlock.addStatement("tableInfo.getFieldInfos().add($N)",columnName);

                        // A null owner is saved as id 0.
                        contentValuesSpec.addStatement("cv.put($S,$N == null ? 0 : $N.getId())", columnName, fieldName, fieldName);
                    }

                    // @HasMany is checked independently of @BelongTo, inside the same branch.
                    HasMany otmAnnotation = e.getAnnotation(HasMany.class);
                    if (otmAnnotation != null) {
                        int left = typeStr.indexOf('<');
                        int right = typeStr.indexOf('>');
                        // The element type is extracted the same way as in the many-to-many case.
                        TypeName savedType = bestGuess(typeStr.substring(left + 1, right).trim());

                        FieldSpec.Builder field = FieldSpec.builder(ParameterizedTypeName.get(TypeNames.HList, savedType), fieldName);
                        field.addModifiers(Modifier.PRIVATE);
                        typeSpec.addField(field.build());

                        ModelSpec targetModelSpec = ModelParser.modelSpecMap.get(savedType.toString());
                        // Finds the target's @BelongTo field that points back at this model, e.g.
                        // Post's user field for User's posts. That name serves both as the setter
                        // and as the column in the load query.
                        String targetFieldName = (targetModelSpec == null ? "X" : targetModelSpec.belongToFieldMap.get(typeClassName));
                        if( targetFieldName == null ) {
                            targetFieldName = "X";
                        }

                        // Adding a target sets its back-reference to this model and saves it.
                        // Removing a target sets the back-reference to null and saves it, which
                        // stores id 0.
                        TypeSpec listType = TypeSpec.anonymousClassBuilder("", savedType)
                                .superclass(ParameterizedTypeName.get(TypeNames.HList, savedType))
                                .addMethod(MethodSpec.methodBuilder("onAddModel")
                                        .addModifiers(Modifier.PROTECTED, Modifier.FINAL)
                                        .addAnnotation(Override.class)
                                        .addParameter(savedType, "model")
                                        .addStatement("model.$N($T.this)",targetFieldName,typeClassName)
                                        .addStatement("model.save()")
                                        .build())
                                .addMethod(MethodSpec.methodBuilder("onRemoveModel")
                                        .addModifiers(Modifier.PROTECTED, Modifier.FINAL)
                                        .addAnnotation(Override.class)
                                        .addParameter(savedType, "model")
                                        .addStatement("model.$N(null)",targetFieldName)
                                        .addStatement("model.save()")
                                        .build())
                                .addMethod(MethodSpec.methodBuilder("onSaveModel")
                                        .addModifiers(Modifier.PROTECTED, Modifier.FINAL)
                                        .addAnnotation(Override.class)
                                        .addParameter(savedType, "model")
                                        .addStatement("model.save()")
                                        .build())
                                .build();

                        constructorSpec.addStatement("$N = $L", fieldName, listType);
                        postDeleteSpec.addStatement("$N.clear()", fieldName);
                        postSaveSpec.addStatement("$N.save()", fieldName);

                        // Selects the targets whose back-reference column holds this model's id,
                        // e.g. Post rows where user=? bound to String.valueOf(__id).
                        loadFromCursorSpec.addStatement("List<$T> $T_list = new $T().from($T.class).where(\"$N=?\",new String[]{String.valueOf($N)}).queryList()",
                                savedType,savedType, TypeNames.Select, savedType,targetFieldName,primaryKeyField);
                        loadFromCursorSpec.beginControlFlow("for($T model : $T_list)",savedType, savedType)
                                .addStatement("$N.addSilence(model)", fieldName)
                                .endControlFlow();

                        typeSpec.addMethod(MethodSpec.methodBuilder(fieldName)
                                .addModifiers(Modifier.PUBLIC)
                                .returns(ParameterizedTypeName.get(TypeNames.HList, savedType))
                                .addStatement("return $N", fieldName)
                                .build());
                    }
                }
            }
        }

        // Returns the key field as a long, so the key's type must convert to long in a return
        // statement, e.g. an int widens to long.
        typeSpec.addMethod(MethodSpec.methodBuilder("getId")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PUBLIC)
                .returns(long.class)
                .addStatement("return $N", primaryKeyField)
                .build());
        // Narrows the long argument to the key's primitive type, e.g. an Integer key gives this.id
        // = (int) id. The parameter shadows the field, which is why the assignment uses this.
        typeSpec.addMethod(MethodSpec.methodBuilder("setId")
                .addAnnotation(Override.class)
                .addModifiers(Modifier.PROTECTED)
                .addParameter(long.class, primaryKeyField)
                .addStatement("this.$N = ($T) $N", primaryKeyField, primaryKeyType.isBoxedPrimitive() ? primaryKeyType.unbox() : primaryKeyType, primaryKeyField)
                .build());

        // Registration is the last statement of the static block, after every FieldInfo and the id
        // column name are set.
        staticCodeBlock.addStatement("$T.register($N.class,tableInfo)", TypeNames.ModelInfos, name);
        // The static helpers pass this class literal on to Model.Base. Here Model.Base is written
        // as plain text, while delete names it through TypeNames.
        TypeName listOfModel = ParameterizedTypeName.get(list, typeClassName);
        typeSpec.addMethod(MethodSpec.methodBuilder("find")
                .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                .addParameter(long.class, "id")
                .returns(typeClassName)
                .addStatement("return $N.find($N.class,id)", "Model.Base", name)
                .build());
        typeSpec.addMethod(MethodSpec.methodBuilder("find")
                .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                .addParameter(String.class, "where")
                .addParameter(String[].class, "whereArgs")
                .returns(listOfModel)
                .addStatement("return $N.find($N.class,where,whereArgs)", "Model.Base", name)
                .build());
        typeSpec.addMethod(MethodSpec.methodBuilder("all")
                .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                .returns(listOfModel)
                .addStatement("return $N.all($N.class)", "Model.Base", name)
                .build());
        // Passes the where clause and its arguments to Model.Base.delete and returns its int
        // result.
        typeSpec.addMethod(MethodSpec.methodBuilder("delete")
                .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                .addParameter(String.class, "where")
                .addParameter(String[].class, "whereArgs")
                .addStatement("return $T.delete($T.class,where,whereArgs)", TypeNames.Model_Base, typeClassName)
                .returns(int.class)
                .build());
    }


    /**
     * Returns the join model for a pair of types. It is created on first use and cached in
     * ModelParser.mtmTypeSpecMap, so both sides share one class.
     */
    private TypeSpec createMTMType(TypeName modelType, TypeName targetType) {
        List<String> list = new ArrayList<>();
        list.add(modelType.toString());
        list.add(targetType.toString());
        // Sorting makes the name independent of which side asks, e.g. User with Tag and Tag with
        // User both give Tag_User.
        Collections.sort(list);
        String mtmTypeName = list.get(0) + "_" + list.get(1);

        // A cached spec is returned unchanged, keeping the field order of whichever side created
        // it.
        TypeSpec mtmType = ModelParser.mtmTypeSpecMap.get(mtmTypeName);
        if(mtmType == null) {

            // Field, column and accessor names come from each type's string form, e.g. User_id and
            // Tag_id. The generated onAddModel and load code call these same names.
            String aFieldName = modelType + "_id";
            String bFieldName = targetType + "_id";

            // The join class has three long fields: the two side ids and its own __id key. Its
            // table is named after the class with a __ prefix, and both id columns are NOT NULL.
            // Its loadFromCursor reads all three columns unconditionally, and its getContentValues
            // puts only the two side ids.
            mtmType = TypeSpec.classBuilder(mtmTypeName)
                    .addModifiers(Modifier.PUBLIC)
                    .addModifiers(Modifier.FINAL)
                    .addField( FieldSpec.builder(long.class, aFieldName)
                            .addModifiers(Modifier.PRIVATE)
                            .build()
                    )
                    .addField( FieldSpec.builder(long.class, bFieldName)
                            .addModifiers(Modifier.PRIVATE)
                            .build()
                    )
                    .addField( FieldSpec.builder(long.class, DEFAULT_ID_COLUMN_NAME)
                            .addModifiers(Modifier.PRIVATE)
                            .build()
                    )
                    .addMethod(MethodSpec.methodBuilder(aFieldName)
                            .addModifiers(Modifier.PUBLIC)
                            .returns(long.class)
                            .addStatement("return $N", aFieldName)
                            .build())
                    .addMethod(MethodSpec.methodBuilder(aFieldName)
                            .addModifiers(Modifier.PUBLIC)
                            .addParameter(long.class, aFieldName)
                            .returns(ClassName.get("kh.hyper.db",mtmTypeName))
                            .addStatement("this.$N = $N", aFieldName, aFieldName)
                            .addStatement("return this")
                            .build())
                    .addMethod(MethodSpec.methodBuilder(bFieldName)
                            .addModifiers(Modifier.PUBLIC)
                            .returns(long.class)
                            .addStatement("return $N", bFieldName)
                            .build())
                    .addMethod(MethodSpec.methodBuilder(bFieldName)
                            .addModifiers(Modifier.PUBLIC)
                            .addParameter(long.class, bFieldName)
                            .returns(ClassName.get("kh.hyper.db",mtmTypeName))
                            .addStatement("this.$N = $N", bFieldName, bFieldName)
                            .addStatement("return this")
                            .build())
                    .addMethod(MethodSpec.methodBuilder("delete")
                            .addModifiers(Modifier.PUBLIC,Modifier.STATIC)
                            .addParameter(String.class, "where")
                            .addParameter(String[].class, "whereArgs")
                            .addStatement("return $T.delete($T.class,where,whereArgs)", TypeNames.Model_Base, ClassName.get("kh.hyper.db",mtmTypeName))
                            .returns(int.class)
                            .build()
                    )
                    .addMethod(MethodSpec.methodBuilder("getId")
                            .addAnnotation(Override.class)
                            .addModifiers(Modifier.PUBLIC)
                            .returns(long.class)
                            .addStatement("return $N", DEFAULT_ID_COLUMN_NAME)
                            .build())
                    .addMethod(MethodSpec.methodBuilder("setId")
                            .addAnnotation(Override.class)
                            .addModifiers(Modifier.PUBLIC)
                            .addParameter(long.class, DEFAULT_ID_COLUMN_NAME)
                            .addStatement("this.$N = $N", DEFAULT_ID_COLUMN_NAME, DEFAULT_ID_COLUMN_NAME)
                            .build())
                    .addMethod(MethodSpec.methodBuilder("loadFromCursor")
                            .addAnnotation(Override.class)
                            .addModifiers(Modifier.PUBLIC)
                            .addParameter(TypeNames.Cursor, "c")
                            .addStatement("$N = c.getLong(c.getColumnIndex($S))", aFieldName, aFieldName)
                            .addStatement("$N = c.getLong(c.getColumnIndex($S))", bFieldName, bFieldName)
                            .addStatement("$N = c.getLong(c.getColumnIndex($S))", DEFAULT_ID_COLUMN_NAME, DEFAULT_ID_COLUMN_NAME)
                            .build()
                    )
                    .addMethod(MethodSpec.methodBuilder("getContentValues")
                            .addAnnotation(Override.class)
                            .addModifiers(Modifier.PUBLIC)
                            .returns(TypeNames.ContentValues)
                            .addStatement("$T cv = new $T()", TypeNames.ContentValues, TypeNames.ContentValues)
                            .addStatement("cv.put($S,$N)", aFieldName, aFieldName)
                            .addStatement("cv.put($S,$N)", bFieldName, bFieldName)
                            .addStatement("return cv")
                            .build())

                    .addStaticBlock(CodeBlock.builder()
                            .addStatement("$T __tableInfo = new $T($S)",TypeNames.TableInfo,TypeNames.TableInfo,"__" + mtmTypeName)

                            .addStatement("$T $N = new $T($S,$S)", TypeNames.FieldInfo,aFieldName,TypeNames.FieldInfo,aFieldName,SQLITE_TYPE_INTEGER)
                            .addStatement("$N.addFlag($N)", aFieldName, "FieldInfo.NOT_NULL")
                            .addStatement("__tableInfo.getFieldInfos().add($N)",aFieldName)

                            .addStatement("$T $N = new $T($S,$S)", TypeNames.FieldInfo,bFieldName,TypeNames.FieldInfo,bFieldName,SQLITE_TYPE_INTEGER)
                            .addStatement("$N.addFlag($N)", bFieldName, "FieldInfo.NOT_NULL")
                            .addStatement("__tableInfo.getFieldInfos().add($N)",bFieldName)

                            .addStatement("$T $N = new $T($S,$S)",TypeNames.FieldInfo, DEFAULT_ID_COLUMN_NAME,TypeNames.FieldInfo, DEFAULT_ID_COLUMN_NAME,SQLITE_TYPE_INTEGER)
                            .addStatement("$N.addFlag($N)", DEFAULT_ID_COLUMN_NAME, "FieldInfo.AUTOINCREMENT")
                            .addStatement("$N.addFlag($N)", DEFAULT_ID_COLUMN_NAME, "FieldInfo.PRIMARY_KEY")
                            .addStatement("__tableInfo.getFieldInfos().add($N)", DEFAULT_ID_COLUMN_NAME)
                            .addStatement("__tableInfo.setIdColumnName($S)", DEFAULT_ID_COLUMN_NAME)
                            .addStatement("$T.register($N.class,__tableInfo)", TypeNames.ModelInfos, mtmTypeName)
                            .build())
                    .superclass(TypeNames.Model_Base)
                    .build();

            // Later calls for the same pair, from either side, return this spec.
            ModelParser.mtmTypeSpecMap.put(mtmTypeName,mtmType);
        }
        return mtmType;
    }

    /**
     * Writes a NOTE diagnostic through the processing environment's messager.
     */
    protected void printLog(String s) {
        messager.printMessage(Diagnostic.Kind.NOTE,s);
    }

    /**
     * Appends the final return to getContentValues. build must therefore run once, after parseFrom
     * has added every put.
     */
    public TypeSpec build() {
        contentValuesSpec.addStatement("return cv");
        // These members follow the accessors and relation getters added during parsing, and the
        // static block is appended last.
        typeSpec.addMethod(constructorSpec.build())
                .addMethod(loadFromCursorSpec.build())
                .addMethod(contentValuesSpec.build())
                .addMethod(preDeleteSpec.build())
                .addMethod(postDeleteSpec.build())
                .addMethod(preSaveSpec.build())
                .addMethod(postSaveSpec.build())
                .addStaticBlock(staticCodeBlock.build());
        return typeSpec.build();
    }

    /**
     * Maps a field's type string to the Cursor getter that reads it: booleans and bytes use
     * getInt, and chars use getString. A null result marks an unmapped type, which callers treat
     * as a model reference.
     */
    private static String getCursorFunctionName(String fieldType) {
        switch (fieldType) {
            case "boolean":
            case "java.lang.Boolean":
            case "byte":
            case "java.lang.Byte":
            case "int":
            case "java.lang.Integer":
                return "getInt";
            case "short":
            case "java.lang.Short":
                return "getShort";
            case "long":
            case "java.lang.Long":
                return "getLong";
            case "float":
            case "java.lang.Float":
                return "getFloat";
            case "double":
            case "java.lang.Double":
                return "getDouble";
            case "char":
            case "java.lang.Character":
            case "java.lang.String":
                return "getString";
            case "byte[]":
            case "java.lang.Byte[]":
                return "getBlob";
        }
        return null;
    }

    /**
     * Returns the loadFromCursor statement that converts the Cursor getter's value to the field's
     * type: a boolean is stored as 1 and 0, a char as a one-character TEXT.
     */
    private static String getCursorStatement(String fieldType) {
        switch (fieldType) {
            case "boolean":
            case "java.lang.Boolean":
                // Any nonzero integer reads as true.
                return "$N = cursor.$N($N_index) != 0";
            case "byte":
            case "java.lang.Byte":
                // The int from getInt is narrowed to its low eight bits, e.g. 300 reads as 44.
                return "$N = (byte) cursor.$N($N_index)";
            case "char":
            case "java.lang.Character":
                // Only the first character of the stored TEXT is kept, and an empty string throws
                // StringIndexOutOfBoundsException.
                return "$N = cursor.$N($N_index).charAt(0)";
        }
        // The remaining mapped types need no conversion because the getter already returns the
        // field's type, e.g. getLong for long or getBlob for byte[].
        return "$N = cursor.$N($N_index)";
    }

    /**
     * Gives the SQLite type for a field's schema entry, in line with the getters above. Any
     * unlisted type falls to INTEGER because such fields store a referenced model's id.
     */
    private static String getDBType(String fieldType) {
        switch (fieldType) {
            case "boolean": return SQLITE_TYPE_INTEGER;
            case "byte": return SQLITE_TYPE_INTEGER;
            case "short":  return SQLITE_TYPE_INTEGER;
            case "int": return SQLITE_TYPE_INTEGER;
            case "long": return SQLITE_TYPE_INTEGER;
            case "float": return SQLITE_TYPE_REAL;
            case "double": return SQLITE_TYPE_REAL;
            case "char": return SQLITE_TYPE_TEXT;
            case "byte[]": return SQLITE_TYPE_BLOB;
            case "java.lang.Boolean": return SQLITE_TYPE_INTEGER;
            case "java.lang.Byte": return SQLITE_TYPE_INTEGER;
            case "java.lang.Short": return SQLITE_TYPE_INTEGER;
            case "java.lang.Integer": return SQLITE_TYPE_INTEGER;
            case "java.lang.Long": return SQLITE_TYPE_INTEGER;
            case "java.lang.Float": return SQLITE_TYPE_REAL;
            case "java.lang.Double": return SQLITE_TYPE_REAL;
            case "java.lang.Character": return SQLITE_TYPE_TEXT;
            case "java.lang.String": return SQLITE_TYPE_TEXT;
            case "java.lang.Byte[]": return SQLITE_TYPE_BLOB;
        }
        return SQLITE_TYPE_INTEGER;
    }



    /**
     * Primitive and array names need their own TypeNames because ClassName.bestGuess only accepts
     * class names.
     */
    private static TypeName bestGuess(String type) {
        // The primitive types and the two byte array forms are mapped explicitly. Any other array
        // string falls to ClassName.bestGuess, which accepts only class names.
        switch (type) {
            case "void":
                return TypeName.VOID;
            case "boolean":
                return TypeName.BOOLEAN;
            case "byte":
                return TypeName.BYTE;
            case "char":
                return TypeName.CHAR;
            case "double":
                return TypeName.DOUBLE;
            case "float":
                return TypeName.FLOAT;
            case "int":
                return TypeName.INT;
            case "long":
                return TypeName.LONG;
            case "short":
                return TypeName.SHORT;
            case "byte[]":
                return ArrayTypeName.of(TypeName.BYTE);
            case "java.lang.Byte[]":
                return ArrayTypeName.of(ClassName.get(Byte.class));
            default:
                // Generic types get a wildcard for every type argument
                int left = type.indexOf('<');
                // One wildcard is added per '<' in the string, e.g. java.util.List<Tag> has one
                // and gives List<?>. The declared argument types are dropped.
                if (left != -1) {
                    // The raw type is the text before the first '<'.
                    ClassName typeClassName = ClassName.bestGuess(type.substring(0, left));
                    List<TypeName> typeArguments = new ArrayList<>();
                    do {
                        typeArguments.add(WildcardTypeName.subtypeOf(Object.class));
                        left = type.indexOf('<', left + 1);
                    } while (left != -1);
                    return ParameterizedTypeName.get(typeClassName,
                            typeArguments.toArray(new TypeName[typeArguments.size()]));
                } else {
                    return ClassName.bestGuess(type);
                }
        }
    }
}
