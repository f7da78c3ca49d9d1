/*
 * Stand-in for Expo's Record: a class the host builds from a JavaScript object's fields.
 */
package expo.modules.kotlin.records

interface Record
