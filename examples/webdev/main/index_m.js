console.log('tenant main mobile');
