// Stand-in for blaze3d's com.mojang.blaze3d.pipeline.RenderPipeline: a named drawing setup, passed around only.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {}
