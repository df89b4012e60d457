package kh.hyper.compiler;

import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.TypeSpec;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

import kh.hyper.db.annotations.Table;

/**
 * The annotation processor: writes a model class for each {@link Table} class, and the join
 * classes of its many-to-many relations into kh.hyper.db.
 */
@SupportedAnnotationTypes("kh.hyper.db.annotations.Table")
public class ModelParser extends AbstractProcessor {
    /** Generated simple name to its spec, read by the specs of related models. */
    public static Map<String, ModelSpec> modelSpecMap = new HashMap<>();
    /** Join class name to its type. */
    public static Map<String, TypeSpec> mtmTypeSpecMap = new HashMap<>();

    private final Set<String> written = new HashSet<>();

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(Table.class);
        // A first pass fills modelSpecMap, so that the pass that writes finds the reverse field of
        // every relation whatever the parse order.
        for (Element element : elements) {
            new ModelSpec(processingEnv, roundEnv).parseFrom(element);
        }
        for (Element element : elements) {
            ModelSpec spec = new ModelSpec(processingEnv, roundEnv);
            spec.parseFrom(element);
            write(spec.packageName, spec.build());
        }
        for (TypeSpec mtmType : mtmTypeSpecMap.values()) {
            write("kh.hyper.db", mtmType);
        }
        return true;
    }

    private void write(String packageName, TypeSpec type) {
        if (!written.add(packageName + "." + type.name)) {
            return;
        }
        try {
            JavaFile.builder(packageName, type).build().writeTo(processingEnv.getFiler());
        } catch (IOException e) {
            processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, e.toString());
        }
    }
}
