// Stand-in for Mojang Brigadier's CommandExceptionType: marker for kinds of command errors.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
