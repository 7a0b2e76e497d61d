package com.drarerex.xylibrary.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 *      <b>实现Bundle存储对象方式</b>
 *      1. 实体类成员变量实现Parcelable 接口
 *      2. 实现Serializable接口(Serializable接口并不是我们刻意要序列化成一串二进制码才去实现它的，之所以要手动实现的意义在于起一个标志的作用，让系统知道这个类可以序列化)
 *      3. 通过实现Json 传递子类序列化字符串（JSONObject）存储
 *      4.  <font color=red>指定数据存储的对象类型</font>
 *  </p>
 */
@Target(ElementType.FIELD)//字段注解
@Retention(RetentionPolicy.RUNTIME)//保留方式：运行期保留，可反射获取
public @interface SaveState {
    /**
     * Storage mode for the field; expected to be one of the constants below, default
     * NORMAL_OBJECT.
     */
    int value() default 0;
    int NORMAL_OBJECT = 0;  //普通对象（面向withBean()）
    int JSON_OBJECT = 1;    //取出字符串反系列化JSONObject
    int VIEW_SPARSEARRAY = 2;//ViewState保存方式
}
