/*
 * Converts an API text listing into one descriptor-style signature per line, covering methods,
 * constructors, fields and enum constants. The constructor fills the primitive type table, checks
 * the input and recreates the output, so it must run before parseProductCurrent.
 * parseProductCurrent reads the listing line by line and tracks the current package, class and
 * AIDL-style interface. For each member it strips modifiers with trimUselessInfo, builds
 * descriptors with parseParameter and typeToSignature, and turns nested-class dots into "$" with
 * replaceLastDot and replaceLastDotIfNeed before writing the line. After an AIDL-style interface,
 * methods and constructors of the next two class headers are skipped.
 */
package com.mediatek.tool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

/**
 * 对标准的product-current文件进行解析，把其中的method、ctor、field和enum_constant
 * 转换成 【type】【type signature】 格式，每行一个写入签名文件，例如：
 * com.android.ims.RcsEventsApi.acceptChatInvitation : (II)I
 * com.android.ims.internal.uce.common.UceLong.<init> : ()V
 * com.android.ims.internal.uce.common.UceLong.mUceLong : J
 */
public class PruductCurrentToApiSignature {

	/**
	 * format: <型态的java编码，在dex文件中对型态编码>
	 */
	// 这里定义了标准型态的型态表述（强制规定）
	private HashMap<String, String> mTypeToSignature = new HashMap<String, String>();
	// product current file
	private File mProductCurrentFile = null;

    // save output signature here
    private File mSignatureFile = null;

    /**
     * Fills the primitive-to-descriptor table that typeToSignature relies on. Throws if the input
     * is absent. An existing output file is deleted and recreated, while a missing one is left for
     * FileWriter to create when parsing opens it.
     */
    public PruductCurrentToApiSignature(String productCurrentFile, String signatureFilePath) throws Exception{
		mTypeToSignature.put("void", "V");
		mTypeToSignature.put("boolean", "Z");
		mTypeToSignature.put("byte", "B");
		mTypeToSignature.put("char", "C");
		mTypeToSignature.put("short", "S");
		mTypeToSignature.put("int", "I");
		mTypeToSignature.put("long", "J");
		mTypeToSignature.put("float", "F");
		mTypeToSignature.put("double", "D");

        mProductCurrentFile = new File(productCurrentFile);

        if(!mProductCurrentFile.exists()){
                System.out.println("PruductCurrentToApiSignature, productCurrentFile not exist: "+productCurrentFile);
                throw new Exception("PruductCurrentToApiSignature, productCurrentFile not exist: "+productCurrentFile);
        }

        mSignatureFile = new File(signatureFilePath);
        if(mSignatureFile.exists()){
                mSignatureFile.delete();
                try {
                    mSignatureFile.createNewFile();
                } catch (IOException e) {
                    System.out.println("PruductCurrentToApiSignature, create file fail: "+signatureFilePath);
                    throw new Exception("PruductCurrentToApiSignature, create file fail: "+signatureFilePath);
                }
        }
	}

    // 解析product-current文件，把生成的签名写入mSignatureFile
	public void parseProductCurrent() {
		// Returns without writing anything if the input file has disappeared since construction.
		if(null != mProductCurrentFile && !mProductCurrentFile.exists()){
			System.out.println(mProductCurrentFile + " not exists just return.");
			return;
		}
        BufferedWriter signatureOutput = null;
        try {
                signatureOutput = new BufferedWriter(new FileWriter(mSignatureFile));
                BufferedReader reader = null;
                try {
                        reader = new BufferedReader(new FileReader(mProductCurrentFile));
                        String line = null; 
                        // Parsing state carried across lines: the current package, the current
                        // class and, inside an AIDL-style interface, that interface's name.
                        String packageName = "";
                        String className = "";
                        String interfaceName = "";
            			// 特例，多添加一个变量用于跳过 aidl生成的重复接口类
            			boolean shouldSkipThisClass = false;
                        // Counts the class headers still to be skipped after an AIDL-style
                        // interface; it is set to 2 there, so the next two class headers are
                        // skipped instead of recorded.
                        int nextAidlClassCount = 0;
                        // Set by a ctor line and consumed by the method branch on that same line,
                        // which then clears it.
                        boolean isContructorMethod = false;
                        while ((line = reader.readLine()) != null) {
                                // Trimming makes the startsWith and endsWith tests below
                                // independent of indentation in the listing.
                                line = line.trim();
                                if (line.startsWith("package") && line.endsWith("{")) {
                                        // "package android.foo {" splits into ["package",
                                        // "android.foo", "{"], giving "android.foo".
                                        packageName = line.split(" ")[1];
                                        // new package just reset
                                        className = "";
                                        interfaceName = "";
                                        System.out.println("packageName=" + packageName);
                                }
                                
                                if(line.contains(" interface I")&&line.endsWith("extends android.os.IInterface {")){
                                    // Cutting the line before "extends" also drops the trailing
                                    // "{", so the general header check below does not fire on this
                                    // same line and clear interfaceName again. "public interface
                                    // IFoo extends android.os.IInterface {" leaves "public
                                    // interface IFoo ", whose last token is "IFoo" because split
                                    // drops the trailing empty string.
                                    line = line.substring(0, line.indexOf("extends"));
                                    String tmp[] = line.split(" ");
                                    interfaceName = tmp[tmp.length-1];
                                    
                                    className = "";
                                    nextAidlClassCount = 2;
                                    System.out.println("interfaceName=" + interfaceName);
                                }
                                // 跳过aidl生成的Stub和Default class
                                if(line.endsWith("}") && shouldSkipThisClass){
                                        // A skipped class ends at the first line ending in "}";
                                        // nested braces are not counted.
                                        shouldSkipThisClass = false;
                                }
                                // Any class, enum or other interface header clears interfaceName.
                                // While the AIDL count is positive, the header only decrements it
                                // and starts a skip.
                                if ((line.contains(" class ") || line.contains(" enum ") || line.contains(" interface ")) && line.endsWith("{")) {
                                    interfaceName = "";
                                    if(nextAidlClassCount > 0){
                                        nextAidlClassCount --;
                                        shouldSkipThisClass = true;
                                        // continue ends this line's processing, so a skipped
                                        // header never updates className.
                                        continue;
                                    }
                                    
                                        if (line.contains("extends")) {
                                                line = line.substring(0, line.indexOf("extends"));
                                                String tmp[] = line.split(" ");
                                                // "public static class Outer.Inner extends
                                                // java.lang.Object {" is cut before "extends",
                                                // leaving "Outer.Inner" as the last token.
                                                className = tmp[tmp.length-1];
                                        } else if(line.contains("implements")){
                                                line = line.substring(0, line.indexOf("implements"));
                                                String tmp[] = line.split(" ");
                                                className = tmp[tmp.length-1];
                                        } else {
                                                String tmp[] = line.split(" ");
                                                // With neither clause, the last token is "{", so the
                                                // name is the token before it: "public class Foo {"
                                                // gives "Foo".
                                                className = tmp[tmp.length-2];
                                        }
                                        System.out.println("className=" + className);
                                }

                                
                                /*
                                 * Constructor，如：
                                ctor protected LinphoneCallLogImpl()
                                ctor protected LinphoneCallLogImpl(org.linphone.core.LinphoneCallLogImpl)
                                 */
                                if(line.startsWith("ctor ")&& false==shouldSkipThisClass){
    						           // Constructors in a skipped class are ignored. The flag
    						           // sends this line through the method branch below, which
    						           // names it "<init>".
    						           System.out.println("this is a constucter API: "+line);
    						           isContructorMethod=true;
                                }

                                String methodReturnType = "";
                                String methodName = "";
                                String parameter = "";
                                if ((line.startsWith("method") && false == shouldSkipThisClass) || isContructorMethod) {
                                        // Modifiers and the permission annotation are removed
                                        // first, so afterwards the tokens before "(" are exactly
                                        // "method", the return type and the name, and the first
                                        // "(" opens the parameter list.
                                        line =trimUselessInfo(line);   
                                        int leftBracketIndex = line.indexOf("(");
                                        int rightBracketIndex = line.indexOf(")");
                                        String[] tmp = line.substring(0, leftBracketIndex).split(" ");
                                        if(isContructorMethod){
                                               methodReturnType="";// 没有返回值
                                               methodName="<init>";// 函数名
                                        }else{
                                               // "method public int foo(int, long);" trims to
                                               // "method int foo(int, long);", so tmp is ["method",
                                               // "int", "foo"] and the parameter text is "int,
                                               // long".
                                               methodReturnType = tmp[1]; // 这是接口的返回type
                                               methodName = tmp[2];
                                        }

                                        // Empty parentheses leave parameter as "", which
                                        // parseParameter returns unchanged, giving "()".
                                        if(leftBracketIndex+1 < rightBracketIndex) {
                                                parameter = line.substring(leftBracketIndex + 1, rightBracketIndex); // 参数列表
                                        }
                                        // Cleared here so that the flag applies to a single ctor
                                        // line only.
                                        isContructorMethod=false;
                                        System.out.println("method=" + line);
                                        System.out.println("methodReturnType = "+methodReturnType+", methodName="+ methodName+", parameter="+parameter);
                                }

                                // Falls back to the interface name inside an AIDL-style interface,
                                // where className was cleared.
                                String classOrInterfaceName = className.equals("")?interfaceName:className;
                                
                                // methodName is non-empty only when the method branch ran on this
                                // line, so each method or ctor line writes one signature. A ctor
                                // has return type "", which typeToSignature maps to "V": "ctor
                                // public Foo(int);" in package a.b gives "a.b.Foo.<init> : (I)V".
                                if(!methodName.equals("")) {
                                    String signature = packageName + "." + replaceLastDot(classOrInterfaceName) + "." + methodName + " : (" + parseParameter(packageName, classOrInterfaceName, parameter)
                                                    + ")" + typeToSignature(packageName, classOrInterfaceName, methodReturnType);
                                    System.out.println("signature=" + signature);
                                    System.out.println("");
                                    signatureOutput.write(signature);
                                    signatureOutput.newLine();
                                }
                                
                                String fieldName = "";
                                String fieldType = "";
                                // "field public final long mUceLong;" becomes "field long
                                // mUceLong;". The ";" is dropped, giving "...UceLong.mUceLong :
                                // J"; "field int MAX = 1;" gives "MAX".
                                if (line.startsWith("field")||line.startsWith("enum_constant")) {
                                        // Field and enum_constant lines are converted whether or
                                        // not the skip flag is set. In class Color of package a.b,
                                        // "enum_constant public static final a.b.Color RED;" trims
                                        // to "enum_constant a.b.Color RED;" and yields
                                        // "a.b.Color.RED : La/b/Color;".
                                        line =trimUselessInfo(line);
                                        String tmp[] = line.split(" ");
                                        fieldType = tmp[1].trim();
                                        fieldName = tmp[2].trim();
                                        fieldName = fieldName.replace(";", ""); // 去掉;，常量的名字后面还有 = 值
                                        System.out.println("line=" + line + ", fieldType=" + fieldType + ", fieldName=" + fieldName);
                                        String signature = packageName + "." + replaceLastDot(classOrInterfaceName) + "." + fieldName + " : " + typeToSignature(packageName, classOrInterfaceName, fieldType);
                                        System.out.println("signature=" + signature);
                                        System.out.println("");
                                        signatureOutput.write(signature);
                                        signatureOutput.newLine();
                                }
                        }
                } catch (IOException e) {
                	e.printStackTrace();
                } finally {
                        if (reader != null) {
                                try {
                                        reader.close();
                                } catch (IOException e) {
                                }
                        }
                }
                // Reached even after an I/O error in the loop was caught and printed, so
                // signatures written before the error are kept.
                signatureOutput.flush();
        } catch (IOException e) {
        	e.printStackTrace();
        }finally {
                if(null!=signatureOutput){
                	try {
						signatureOutput.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
            }
    }

    /**
     * Each modifier is removed at its first occurrence only. "method public static final int
     * foo()" or "method protected abstract int foo()" becomes "method int foo()".
     */
    private String trimUselessInfo(String line) {
        // trim useless info from line
        line = line.replaceFirst("@Deprecated ", "");
        // replaceFirst takes a regex, and these patterns contain no special characters. Each
        // pattern matches anywhere in the line, not only among the leading modifiers.
        line = line.replaceFirst("public ", "");
        line = line.replaceFirst("final ", "");
        line = line.replaceFirst("static ", "");
        line = line.replaceFirst("protected ", "");
        line = line.replaceFirst("abstract ", "");
        line = line.replaceFirst("default ", "");

        // 去掉 @RequiresPermission(...) 注解
        if (line.contains(" @RequiresPermission(")){
            // Assumes the annotation's ")" is the first ")" in the line, as when the annotation
            // precedes the parameter list. "method @RequiresPermission(p) void foo(int);" loses
            // the space before the annotation and everything through its ")", leaving "method void
            // foo(int);".
            int indexLeft = line.indexOf("@RequiresPermission");
            int indexRight = line.indexOf(")");
            line = line.substring(0, indexLeft - 1) + line.substring(indexRight+1);
        }

        System.out.println("line = " + line);
        return line;
    }

    private String parseParameter(String packageName, String className, String parameter) {
		// Returns "" instead of calling typeToSignature, which would turn an empty string into
		// "V".
		if (parameter.equals("")) {
			return parameter;
		} else {
			String result = "";
			// Descriptors are concatenated with no separator: "int, java.lang.String[]" becomes
			// "I[Ljava/lang/String;". Type arguments may hold commas, so they are dropped first.
			while (parameter.matches(".*<[^<>]*>.*")) {
				parameter = parameter.replaceAll("<[^<>]*>", "");
			}
			String[] paras = parameter.split(",");
			for (String para : paras) {
				result = result + typeToSignature(packageName, className,
						para.trim());
			}
			return result;
		}
	}

    /**
     * 把java类型转换为dex中的类型签名，例如：
     * "" ==> V
     * int[] ==> [I
     * String ==> Ljava/lang/String;
     */
	private String typeToSignature(String packageName, String className, String sourceType) {
		// if returnType is empty, return V
		if (sourceType.equals("")) {
			// An empty type stands for a missing return type, as with constructors, and maps to
			// void.
			return "V";
		}

		// eliminate Generic Type signature
		if (sourceType.contains("<") && sourceType.contains(">")) {
			// Only the raw type before the first "<" is kept, since descriptors carry no type
			// arguments.
			int leftIndex = sourceType.indexOf("<");
			sourceType = sourceType.substring(0, leftIndex);
		}

		boolean isArray = false;
		String arrayPrefix = "";
		// for array type [] ==> [L..;
		if (sourceType.contains("[]")) {
			isArray = true;
			// "[]" is stripped before the lookup and one "[" a dimension is prefixed afterwards, so
			// "int[]" becomes "[I" and "int[][]" becomes "[[I".
			arrayPrefix = sourceType.replaceAll("[^\\[]", "");
			sourceType = sourceType.replace("[]", "");
		}
		String result = "";
		// Primitive names come from the table filled in the constructor; every other name is
		// treated as a reference type.
		if (mTypeToSignature.containsKey(sourceType)) {
			result = mTypeToSignature.get(sourceType);
		} else {
			// String/Object/CharSequence 补全为 java.lang 全名，其余按需把内部类的点替换为$
			if (sourceType.equals("String")) {
				// Bare String, Object and CharSequence are qualified to java.lang; other
				// unqualified names are passed on as written.
				sourceType = "java.lang.String";
			} else if (sourceType.equals("Object")) {
				sourceType = "java.lang.Object";
			} else if (sourceType.equals("CharSequence")) {
                sourceType = "java.lang.CharSequence";
			} else {
                // Names of types nested in the current class get their last dot turned into "$"
                // here.
                sourceType = replaceLastDotIfNeed(packageName, className, sourceType);
			}
			// Every remaining dot becomes "/": outside class Bundle, "android.os.Bundle" yields
			// "Landroid/os/Bundle;", and "android.os.Bundle[]" gets the stored "[" prefix, giving
			// "[Landroid/os/Bundle;".
			result = "L" + sourceType.replace(".", "/") + ";";
		}

		if (isArray) {
			result = arrayPrefix + result;
		}
		return result;
	}

    // replace every dot with $, eg. Outer.Inner ==> Outer$Inner
    private String replaceLastDot(String source) {
        // Recurses once per dot, each call turning the last dot into "$": "Outer.Inner.Deep"
        // becomes "Outer.Inner$Deep", then "Outer$Inner$Deep". It is applied to class names only,
        // since the package is prefixed afterwards. An empty name returns "".
        if (source.contains(".")) {
            return replaceLastDot(source.substring(0, source.lastIndexOf(".")) + "$" + source.substring(source.lastIndexOf(".") + 1));
        }
        return source;
    }

    // eg. com.aa.mm.bb.cc ==>com.aa.mm.bb$cc
    // only replace when source starts with packageName.className and is longer, or className is a nested class
    private String replaceLastDotIfNeed(String packageName, String className, String source) {
        // special handle
        if (source.equals("com.mediatek.internal.telephony.MtkIccCardConstants.CardType") ||
            source.equals("android.telephony.ims.ImsMmTelManager.RegistrationCallback")) {
            // These two names are always treated as nested types, whatever the current class is.
            return source.substring(0, source.lastIndexOf(".")) + "$" + source.substring(source.lastIndexOf(".") + 1);
        }
        // With package "a.b" and class "Bar", "a.b.Bar.Callback" becomes "a.b.Bar$Callback", while
        // "a.b.Bar" stays unchanged. Inside class "Outer.Inner", "a.b.Outer.Inner" itself becomes
        // "a.b.Outer$Inner". Only the last dot changes, so "a.b.Bar.X.Y" gives "a.b.Bar.X$Y".
        if ((source.startsWith(packageName + "." + className) && !source.equals(packageName + "." + className))
                || (source.startsWith(packageName + "." + className) && className.contains("."))) {
            return source.substring(0, source.lastIndexOf(".")) + "$" + source.substring(source.lastIndexOf(".") + 1);
        }
        return source;
    }

	public static void main(String[] args) throws Exception {
		// Reads the listing at the first path and writes its signatures to the second path; the
		// constructor throws if the listing is absent.
		PruductCurrentToApiSignature demo = new PruductCurrentToApiSignature(
                "F:\\\\TK3.0\\\\BM_current_file\\\\meditak_product-current_3.txt",
                "F:\\TK3.0\\BM_current_file\\mediatek-product-current_signature.txt");
		demo.parseProductCurrent();
	}
}
