package com.cymefen.worldtvgo;

// Classe R gerada - NÃO edite manualmente!
// Ela é usada para acessar os recursos do app (estilos, imagens, ícones etc.)
public final class R {

    // Construtor privado para impedir instanciação da classe
    private R() {}

    // Recursos de estilo (style)
    public static final class style {
        // Tema usado no carregamento inicial (splash screen)
        public static int LaunchTheme = 0x7f0e00a2;

        // Tema padrão usado no app
        public static int NormalTheme = 0x7f0e00a3;

        private style() {}
    }

    // Recursos de imagem (drawable)
    public static final class drawable {
        // Imagem exibida durante o carregamento do app (launch screen)
        public static int launch_background = 0x7f070065;

        private drawable() {}
    }

    // Ícones do app (mipmap)
    public static final class mipmap {
        // Ícone principal do app (visível na tela inicial)
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }
}
