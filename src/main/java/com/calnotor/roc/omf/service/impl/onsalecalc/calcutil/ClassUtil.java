/*
 * Reflection helpers that walk a class hierarchy to test whether a class implements an interface
 * through its own, inherited or superclass interfaces, or extends a given class at any level,
 * comparing classes by identity.
 */
package com.calnotor.roc.omf.service.impl.onsalecalc.calcutil;

/**
 * ClassUtil
 * 类的工具类
 */
public class ClassUtil {

    /**
     * 方法描述 是否实现接口
     *
     * @param clazz
     * @param impInterface
     * @return 实现该接口时返回 true
     */
    public static boolean isInterface(Class<?> clazz, Class<?> impInterface) {
        //获取实现的所有接口
        Class<?>[] impInterfaces = clazz.getInterfaces();
        for (int i = 0; i < impInterfaces.length; i++) {
            //直接实现该接口
            if (impInterfaces[i] == impInterface) {
                return true;
            }

            //得到所有接口的父类接口
            Class<?>[] impSupperInterfaces = impInterfaces[i].getInterfaces();
            // Each superinterface is checked directly and then recursively, so interfaces
            // inherited at any depth count.
            for (int j = 0; j < impSupperInterfaces.length; j++) {
                //是父类接口实现
                if (impSupperInterfaces[j] == impInterface) {
                    return true;
                }

                //递归判断上级接口
                if (isInterface(impSupperInterfaces[j], impInterface)) {
                    return true;
                }
            }
        }

        //递归判断父类
        if (clazz.getSuperclass() != null) {
            // Interfaces declared by superclasses count too; recursion stops at Object or an
            // interface, whose superclass is null.
            return isInterface(clazz.getSuperclass(), impInterface);
        }

        // Passing the interface itself as clazz gives false.
        return false;
    }

    /**
     * 方法描述 是否继承某个父类
     *
     * @param clazz
     * @param supClass
     * @return
     */
    public static boolean isSuperClass(Class<?> clazz, Class<?> supClass) {
        Class<?> parent = clazz.getSuperclass();
        if (parent == null) {
            return false;
        }

        if (parent == supClass) {
            return true;
        }

        // Climbs one level per call, so isSuperClass(String.class, Object.class) is true but
        // isSuperClass(String.class, String.class) is false.
        return isSuperClass(parent, supClass);
    }

}
