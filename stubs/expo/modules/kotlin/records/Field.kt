/*
 * Stand-in for Expo's Field annotation: marks a Record property that JavaScript fills.
 */
package expo.modules.kotlin.records

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class Field
